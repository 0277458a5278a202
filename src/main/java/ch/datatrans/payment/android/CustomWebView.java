package ch.datatrans.payment.android;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web view of the payment pages. Its own CustomWebViewClient watches each page load for a
 * timeout and hands every event on to the client that is set.
 */
class CustomWebView extends WebView {

    private final CustomWebViewClient controller;

    CustomWebView(Context context) {
        super(context);
        controller = new CustomWebViewClient(this, this, null);
        super.setWebViewClient(controller);
    }

    void setTimeout(int timeoutMillis) {
        CustomWebViewClient.applyTimeout(controller, timeoutMillis);
    }

    /** Gives the script run after each page the payment method's code and type id. */
    void prepare(String paymentMethodCode, int paymentMethodTypeId) {
        CustomWebViewClient.applyScript(controller, paymentMethodCode, paymentMethodTypeId);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        CustomWebViewClient.applyDelegate(controller, client);
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        CustomWebViewClient.applyPendingUrl(controller, url);
        super.postUrl(url, postData);
    }
}
