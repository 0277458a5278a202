package ch.datatrans.payment.android;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Brings the outcome of the payment pages back to the process. The pages end by going to the
 * payment server's "result" address, whose parameters say: status "success" (with alias,
 * paymentmethod, maskedCC, holder, expm, expy), "cancel", or else an error with errorCode. A page
 * that can not be loaded is a lost connection.
 */
class PaymentWebViewClient extends WebViewClient {

    private final WebViewPaymentProcess host;
    private boolean done;

    PaymentWebViewClient(WebViewPaymentProcess host) {
        this.host = host;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleResult(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        handleResult(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        host.onBusy(false);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        host.onBusy(false);
        WebViewPaymentProcess.reportAbort(host, description);
    }

    private synchronized boolean handleResult(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if (done || !"result".equals(uri.getLastPathSegment())) {
            return false;
        }
        done = true;
        view.stopLoading();
        String status = uri.getQueryParameter("status");
        if ("success".equals(status)) {
            WebViewPaymentProcess.pageSucceeded(host, uri.getQueryParameter("alias"),
                    uri.getQueryParameter("paymentmethod"), uri.getQueryParameter("maskedCC"),
                    uri.getQueryParameter("holder"), uri.getQueryParameter("expm"), uri.getQueryParameter("expy"));
        } else if ("cancel".equals(status)) {
            host.cancel();
        } else {
            WebViewPaymentProcess.pageFailed(host, uri.getQueryParameter("errorCode"));
        }
        return true;
    }
}
