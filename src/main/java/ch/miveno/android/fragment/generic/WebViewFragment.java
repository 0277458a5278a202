/*
 * Shows one web page in a WebView with JavaScript on and the application's user agent. instantiate
 * passes the URL through the arguments, and onCreate reads it back. onViewCreated loads the URL
 * and sends a tracker screen view when it matches the terms, support, about or privacy address.
 * The chrome client mirrors load progress in the activity's progress indicator, and the view
 * client only logs.
 */
package ch.miveno.android.fragment.generic;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.miveno.android.activity.BaseActivity;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.mediamarkt.android.R;

public class WebViewFragment extends BaseFragment {

    public static final String TAG = "webview";
    public static final String ARG_URL = "url";
    
    protected WebView m_web;
    private String    m_url;

    public WebViewFragment() {
      super(R.layout.fragment_webview);
    }

    public static WebViewFragment instantiate(String url) {
      return setArgument(new WebViewFragment(), ARG_URL, url);
    }

    /**
     * True only when a fragment added under TAG exists and is currently visible.
     */
    public static boolean isVisible(FragmentManager fragmentManager) {
      Fragment frag = fragmentManager.findFragmentByTag(TAG);
      return frag != null && frag.isVisible();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      m_url = getArguments().getString(ARG_URL);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      m_web = (WebView) view.findViewById(R.id.web);
      m_web.getSettings().setJavaScriptEnabled(true);
      m_web.getSettings().setUserAgentString(application.getUserAgent());
      m_web.setWebViewClient(new Client());
      m_web.setWebChromeClient(new ChromeClient());
      if (m_url != null) {
        m_web.loadUrl(m_url);
      }

      // Without a URL nothing was loaded, and no screen view is sent.
      if (m_url == null) {
        return;
      }

      if (m_url.equals(getString(R.string.url_terms))) {
      	application.getTracker().sendScreenView("/terms");
      } else if (m_url.equals(getString(R.string.url_support))) {
      	application.getTracker().sendScreenView("/support");
      } else if (m_url.equals(getString(R.string.url_about))) {
      	application.getTracker().sendScreenView("/aboutus");
      } else if (m_url.equals(getString(R.string.url_privacy))) {
      	application.getTracker().sendScreenView("/privacy");
      }
    }

    private class ChromeClient extends WebChromeClient {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        // The activity is null once the fragment is detached, and progress updates are then
        // ignored.
        BaseActivity act = WebViewFragment.this.getBaseActivity();
        if ( act != null ) {
          // Progress below 100 shows the indicator, and 100 hides it.
          if ( newProgress < 100 ) {
            act.showProgress();
          } else {
            act.hideProgress();
          } 
        }
        super.onProgressChanged(view, newProgress);
      }
    }
	
    private class Client extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
          super.onPageStarted(view, url, favicon);
          Log.d(LOG_TAG, "web view loading url: " + url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          Log.d(LOG_TAG, "should override: " + url);
          // Returns the default client's answer, so the WebView loads each link itself.
          return super.shouldOverrideUrlLoading(view, url);
        }
    }

}
