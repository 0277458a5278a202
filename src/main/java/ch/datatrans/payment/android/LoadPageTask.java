/*
 * Loads a payment page into the host's web view when run. On a run where the host has no view yet,
 * it creates a CustomWebView. It then prepares the view with the payment method code and type id
 * and posts the request's data to its URL. Later runs reuse the existing view and only repeat the
 * prepare and post steps.
 */
package ch.datatrans.payment.android;

import ch.datatrans.payment.PostRequest;

class LoadPageTask implements Runnable {
    final WebViewPaymentProcess host;

    final String paymentMethodCode;
    final int paymentMethodTypeId;
    final PostRequest request;
    /**
     * Dialog title, built at class load by XORing each char with a key that repeats every five
     * positions.
     */
    private static final String titleText;

    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        if (length <= 1 || length > index) {
            do {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 86;
                        break;
                    case 1:
                        key = 109;
                        break;
                    case 2:
                        key = 2;
                        break;
                    case 3:
                        key = 6;
                        break;
                    default:
                        key = 100;
                        break;
                }
                chars[index] = (char) (key ^ chars[index]);
                index++;
            } while (length > index);
        }
        titleText = new String(chars).intern();
    }

    LoadPageTask(WebViewPaymentProcess host, String paymentMethodCode, int paymentMethodTypeId, PostRequest request) {
        this.host = host;
        this.paymentMethodCode = paymentMethodCode;
        this.paymentMethodTypeId = paymentMethodTypeId;
        this.request = request;
    }

    @Override
    public void run() {
        // A view is created only when the host has none; where it is placed depends on whether the
        // host has a dialog.
        if (WebViewPaymentProcess.getWebView(host) == null) {
            // With a dialog, the view becomes the dialog's content and the dialog is shown after
            // it is set. Without one, the view is added to the host's container instead.
            if (WebViewPaymentProcess.getDialog(host) != null) {
                WebViewPaymentProcess.getDialog(host).setTitle(titleText);
                WebViewPaymentProcess.setWebView(host,WebViewPaymentProcess.newWebView(host));
                WebViewPaymentProcess.getDialog(host).setContentView(WebViewPaymentProcess.getWebView(host));
                WebViewPaymentProcess.getDialog(host).show();
                if (PaymentProcessAndroid.debug) {
                    WebViewPaymentProcess.setWebView(host,WebViewPaymentProcess.newWebView(host));
                    WebViewPaymentProcess.getContainer(host).addView(WebViewPaymentProcess.getWebView(host));
                }
            } else {
                WebViewPaymentProcess.setWebView(host,WebViewPaymentProcess.newWebView(host));
                WebViewPaymentProcess.getContainer(host).addView(WebViewPaymentProcess.getWebView(host));
            }
        }
        // prepare runs before postUrl, so whatever it sets is in place when the POST load begins
        // and its page events arrive.
        WebViewPaymentProcess.getWebView(host).prepare(paymentMethodCode, paymentMethodTypeId);

        WebViewPaymentProcess.getWebView(host).postUrl(request.getURL(), request.getData());
    }
}
