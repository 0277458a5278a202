package ch.miveno.android.view.order;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.miveno.android.util.StrikethroughTagHandler;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.entities.Image;
import ch.miveno.entities.Product;
import ch.miveno.mediamarkt.android.R;

/**
 * Shows a product's name, image and price. The child views are bound in onFinishInflate, so
 * setProduct works only after inflation.
 */
public class ProductView extends LinearLayout {
	
	private TextView nameView, priceView;
	
	private NetworkImageView imageView;
	
	// Constructors //
	
	public ProductView(Context context) {
		super(context);
	}
	
	public ProductView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProductView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	// Methods //
	
	/// Generic ///
	
	public NetworkImageView getImageView() {
		return imageView;
	}
	
	/// Override ///
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		nameView = (TextView) findViewById(R.id.text_name);
		priceView = (TextView) findViewById(R.id.text_price);
		imageView = (NetworkImageView) findViewById(R.id.image);
	}
	
	/// Public ///
	
	/** 
	 * Updates the values in the view with the given product. Values are 
	 * individually update to allow multiple different products in multiple 
	 * views in one layout.
	 * 
	 * @param product	<code>null</code> for an empty view, otherwise all fields are
	 * 					updated from the product.
	 */
	public void setProduct(@Nullable Product product) {
		// apply the per product given fields to the image
		nameView.setText(product == null ? "" : product.getName());
		// setImage runs even for Image.EMPTY. The view is then hidden on the next line.
		imageView.setImage(product == null ? Image.EMPTY : product.getImage());
		imageView.setVisibility(product == null || product.getImage().equals(Image.EMPTY) ? 
				View.GONE : View.VISIBLE);

		// update the price field
		if (product == null) {
			// clear the price
			priceView.setText("");

		} else if (product.getPriceInCents() == 0 && product.getListPriceInCents() == 0) {
            // Masking with 0x00ffffff drops alpha so the font tag gets RGB only, e.g. 0xBF123456
            // yields "#123456". The free checks run first, so a zero price never prints as CHF
            // 0.00.
            final String label = String.format("<font color=\"#%x\">%s</font>",
                    getResources().getColor(R.color.black_75) & 0x00ffffff,
                    getResources().getString(R.string.freeofcharge));

			// paint price as free
			priceView.setText(Html.fromHtml(label,
					null, new StrikethroughTagHandler()));

		} else if (product.getPriceInCents() == 0 && product.getListPriceInCents() > 0) {
            // A zero price with a positive list price shows the free label followed by the list
            // price inside strike tags for StrikethroughTagHandler.
            final String priceLabelFormat = "<font color=\"#%x\">%s</font> "
                    + "<%s><font color=\"#%x\">CHF %.2f</font></%s>";
            final String label = String.format(priceLabelFormat,
                    getResources().getColor(R.color.black_75) & 0x00ffffff,
                    getResources().getString(R.string.freeofcharge),
                    "strike",
                    getResources().getColor(R.color.black_50) & 0x00ffffff,
                    (double) product.getListPriceInCents() / 100., "strike");

			// paint price as free with list price
			priceView.setText(Html.fromHtml(label, null, new StrikethroughTagHandler()));

		} else if (product.getListPriceInCents() > 0) {
            // Cents are divided by 100 with two decimals, e.g. 1990 prints "CHF 19.90". The list
            // price follows in strike tags.
            final String label = String.format("<font color=\"#%x\">CHF %.2f</font> "
                    + "<%s><font color=\"#%x\">CHF %.2f</font></%s>",
                    getResources().getColor(R.color.black_75) & 0x00ffffff,
                    (double) product.getPriceInCents() / 100.,
                    "strike",
                    getResources().getColor(R.color.black_50) & 0x00ffffff,
                    (double) product.getListPriceInCents() / 100., "strike");

			// paint price and list price with strike through
			priceView.setText(Html.fromHtml(label, null, new StrikethroughTagHandler()));

		} else {
			// paint price
			priceView.setText(Html.fromHtml(String.format("<font color=\"#%x\">CHF %.2f</font>",
					getResources().getColor(R.color.black_75) & 0x00ffffff,
					(double) product.getPriceInCents() / 100.),
                    null, new StrikethroughTagHandler()));
		}
	}
}
