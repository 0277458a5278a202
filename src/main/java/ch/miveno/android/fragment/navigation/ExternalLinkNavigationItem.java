/*
 * Navigation drawer entry that opens a web address read from its XML attributes instead of showing
 * a fragment. The nested Twitter and Facebook items first try a direct address from string
 * resources and fall back to that attribute address.
 */
package ch.miveno.android.fragment.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import ch.miveno.android.AppResources;
import ch.miveno.android.MivenoApplication;
import ch.miveno.android.activity.NavigationDrawerActivity;
import ch.miveno.mediamarkt.android.R;

public class ExternalLinkNavigationItem extends NavigationItem {
	private String m_url;
	
	@Override
	public void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleables.WebNavigationItem);
		if (a != null) {
			// Index 0 of the styleable holds the URL, and a missing value stops inflation with an
			// exception.
			m_url = a.getString(0);
			if (m_url == null) {
				throw new IllegalStateException("WebViewNavigationItem needs attribute web_url");
			}
			a.recycle();
		}
		super.init(context, attrs);
	}
	
	@Override
	public boolean onSelected(MivenoApplication app, NavigationDrawerActivity activity) {
		// Returning true tells the drawer the selection was handled, so no fragment callback
		// follows.
		app.openUrl(m_url);
		return true;
	}
	
	public static class TwitterItem extends ExternalLinkNavigationItem {
		@Override
		public boolean onSelected(MivenoApplication app, NavigationDrawerActivity activity) {
			// Only when opening the direct address returns false is the attribute URL opened
			// instead.
			return app.openUrl(app.getString(R.string.url_twitter_direct)) || super.onSelected(app, activity);
		}
	}
	
	public static class FacebookItem extends ExternalLinkNavigationItem {
		@Override
		public boolean onSelected(MivenoApplication app, NavigationDrawerActivity activity) {
			return app.openUrl(app.getString(R.string.url_facebook_direct)) || super.onSelected(app, activity);
		}
	}
}
