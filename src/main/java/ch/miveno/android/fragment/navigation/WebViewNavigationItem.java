/*
 * Reads the web_url attribute while the item is initialised from XML. When the item is picked in
 * the drawer, it pushes a WebViewFragment for that URL onto the back stack, titled with the item's
 * title resource.
 */
package ch.miveno.android.fragment.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import ch.miveno.android.AppResources;
import ch.miveno.android.MivenoApplication;
import ch.miveno.android.activity.NavigationDrawerActivity;
import ch.miveno.android.fragment.generic.WebViewFragment;

/**
 * Drawer item that opens the page from its web_url attribute in a WebViewFragment.
 */
public class WebViewNavigationItem extends NavigationItem {
    private String m_url;

    @Override
    public void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleables.WebNavigationItem);
        if (a != null) {
            m_url = a.getString(0);
            // Fails at inflation time if the attribute is missing, before super.init runs.
            if (m_url == null) throw new IllegalStateException("WebViewNavigationItem needs attribute web_url");
            a.recycle();
        }
        super.init(context, attrs);
    }

    @Override
    public boolean onSelected(MivenoApplication app, NavigationDrawerActivity activity) {
        // Commits immediately and reports true for every selection.
        activity.addFragmentToBackStackWithTitleRes(WebViewFragment.instantiate(m_url), getTitleId(), null).commit();
        return true;
    }
}
