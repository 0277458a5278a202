/*
 * Displays one stored payment card as the holder name, a masked number with expiry, a brand icon
 * and a selection radio button. The child views are looked up in onFinishInflate, so
 * setPaymentMean and setSelectedChecked must only be called after the layout is inflated.
 */
package ch.miveno.android.view.order;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import ch.miveno.entities.PaymentMean;
import ch.miveno.mediamarkt.android.R;

public class PaymentMeanView extends LinearLayout {

	private TextView holderView, detailsView;

	private ImageView iconView;
	
	private RadioButton selectedView;

	// Constructors //

	public PaymentMeanView(Context context) {
		super(context);
	}

	public PaymentMeanView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PaymentMeanView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	// Methods //

	/// Private ///
	
	private int cardIconRes(PaymentMean.Type cardType) {
		// Zero is returned for any card type other than VISA and MASTERCARD.
		int iconRes = 0;
		
		switch (cardType) {
			case VISA:
				iconRes = R.drawable.visa;
				break;
			case MASTERCARD:
				iconRes = R.drawable.mastercard;
				break;
			default:
				break;
		}
		
		return iconRes;
	}
	
	/// Override ///

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		holderView = (TextView) findViewById(R.id.text_name);
		detailsView = (TextView) findViewById(R.id.text_details);
		iconView = (ImageView) findViewById(R.id.icon);
		selectedView = (RadioButton) findViewById(R.id.icon_selected);
	}

	/// Public ///
	
	public void setPaymentMean(PaymentMean mean) {
		holderView.setText(mean.getHolder());
		// Masks all but the number suffix and separates the expiry with a tab, e.g. suffix 1234
		// gives "**** 1234" followed by the date in EXPIRY_DATE_FORMAT.
		detailsView.setText(String.format("**** %s\t%s", mean.getCardNumberSuffix(), 
				PaymentMean.EXPIRY_DATE_FORMAT.format(mean.getExpiryDate())));
		iconView.setImageResource(cardIconRes(mean.getType()));
	}
	
	/**
	 * Switches the selected icon in the view to checked or unchecked, independent from the
	 * content per default.
	 * 
	 * @param selected	<code>true</code> if the icon should be always checked, otherwise 
	 * 					<code>false</code>. 
	 * 
	 */
	public void setSelectedChecked(boolean selected) {
		// The check state is set only here; setPaymentMean never changes it.
		selectedView.setChecked(selected);
	}
}
