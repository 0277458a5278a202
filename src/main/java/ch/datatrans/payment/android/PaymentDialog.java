package ch.datatrans.payment.android;

import android.content.Context;

/**
 * The dialog that shows the pages of a payment with a given payment method.
 */
class PaymentDialog extends ProcessDialog {

    PaymentDialog(WebViewPaymentProcess host, Context context, int themeResId) {
        super(host, context, themeResId);
    }
}
