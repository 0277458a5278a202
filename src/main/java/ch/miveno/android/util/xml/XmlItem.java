package ch.miveno.android.util.xml;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Optional interface for any type that the generic xml inflater handles. If the inflated object
 * implements this interface, then the inflater calls the inflated objects init() method while
 * inflating.
 */
public interface XmlItem {

	/**
	 * Called just after creation, while the parser is on the item's start tag, so attr holds that
	 * tag's attributes.
	 */
	public void init(Context context, AttributeSet attr);
}
