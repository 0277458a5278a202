package ch.miveno.android.util.xml;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import ch.miveno.android.AppResources;

/**
 * Item holding a tab entry, which is defined by label (text) and the class of the
 * corresponding content fragment.
 */
public class TabEntry implements XmlItem {

	private String m_text;

	private String m_fragmentClassName;

	/**
	 * No-arg constructor needed by the inflater, which fills the fields later in init().
	 */
	public TabEntry() {}

	public TabEntry(String text, String fragmentClass) {
		m_text = text;
		m_fragmentClassName = fragmentClass;
	}

	/**
	 * Returns the class name of the fragment associated with this tab entry.
	 */
	public String getFragmentClassName() {
		return m_fragmentClassName;
	}

	public String getText() {
		return m_text;
	}

	@Override
	public void init(Context context, AttributeSet attr) {
		// Null leaves both fields unset. After recycle() the array goes back to the pool and must
		// not be read.
		TypedArray ta = context.obtainStyledAttributes(attr, AppResources.Styleables.TabEntry);
		if (ta != null) {
			// index 1: tab text, index 0: fragment class name
			m_text = ta.getString(1);
			m_fragmentClassName =
					ta.getString(0);
			ta.recycle();
		}
	}


}
