package ch.datatrans.payment.android;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web view of the payment pages. Its own PaymentWebViewClient2 watches each page load for a
 * timeout and hands every event on to the client that is set.
 */
class CustomWebView extends WebView {

    private final PaymentWebViewClient2 controller;

    CustomWebView(Context context) {
        super(context);
        controller = new PaymentWebViewClient2(this, this, null);
        super.setWebViewClient(controller);
    }

    void setTimeout(int timeoutMillis) {
        PaymentWebViewClient2.applyTimeout(controller, timeoutMillis);
    }

    /** Gives the script run after each page the payment method's code and type id. */
    void prepare(String paymentMethodCode, int paymentMethodTypeId) {
        PaymentWebViewClient2.applyScript(controller, paymentMethodCode, paymentMethodTypeId);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        PaymentWebViewClient2.applyDelegate(controller, client);
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        PaymentWebViewClient2.applyPendingUrl(controller, url);
        super.postUrl(url, postData);
    }
}
