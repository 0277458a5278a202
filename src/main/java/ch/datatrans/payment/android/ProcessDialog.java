package ch.datatrans.payment.android;

import android.app.Dialog;
import android.content.Context;

/**
 * The dialog that shows the payment pages; going back from it cancels the payment.
 */
class ProcessDialog extends Dialog {
    final WebViewPaymentProcess host;

    ProcessDialog(WebViewPaymentProcess host, Context context, int themeResId) {
        super(context, themeResId);
        this.host = host;
    }

    @Override
    public void onBackPressed() {
        host.cancel();
    }
}
