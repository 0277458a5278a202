/*
 * Removes the host's current web view from the host's container view when run.
 */
package ch.datatrans.payment.android;

class RemoveViewTask implements Runnable {
    final WebViewPaymentProcess host;

    RemoveViewTask(WebViewPaymentProcess host) {
        this.host = host;
    }

    @Override
    public void run() {
        WebViewPaymentProcess.getContainer(host).removeView(WebViewPaymentProcess.getWebView(host));
    }
}
