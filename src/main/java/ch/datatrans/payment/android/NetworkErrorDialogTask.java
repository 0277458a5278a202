/*
 * Builds and shows the network-error dialog for a WebViewPaymentProcess, taking each text from the
 * host's resource provider with the host's context. The Retry button resumes the process through
 * RetryClickListener. A Cancel button that cancels the process is added only when cancellable is
 * true. BackKeyListener is installed either way, so Back dismisses the dialog and cancels the
 * process even when there is no Cancel button.
 */
package ch.datatrans.payment.android;

import android.app.AlertDialog;
import android.app.Dialog;

class NetworkErrorDialogTask implements Runnable {
    final WebViewPaymentProcess host;
    final boolean cancellable;

    NetworkErrorDialogTask(WebViewPaymentProcess pp, boolean cancellable) {
        this.host = pp;
        this.cancellable = cancellable;
    }

    @Override
    public void run() {
        final boolean pmd = PaymentProcessAndroid.debug;

        AlertDialog.Builder builder = new AlertDialog.Builder(WebViewPaymentProcess.getContext(host));
        builder.setTitle(WebViewPaymentProcess.getResourceProvider(host).getNWErrorDialogTitleText(WebViewPaymentProcess.getContext(host)));
        String message = null;

        if (cancellable) {
            message = WebViewPaymentProcess.getResourceProvider(host).getNWErrorDialogMessageText(WebViewPaymentProcess.getContext(host));
            if (pmd) {
                ++ch.datatrans.payment.PaymentProcess.sequence;
                message = WebViewPaymentProcess.getResourceProvider(host).getNWErrorDialogMessageText(WebViewPaymentProcess.getContext(host));
            }
        } else {
            message = WebViewPaymentProcess.getResourceProvider(host).getNWErrorDialogMessageText(WebViewPaymentProcess.getContext(host));
        }

        builder.setMessage(message);
        builder.setPositiveButton(WebViewPaymentProcess.getResourceProvider(host).getNWErrorButtonRetryText(WebViewPaymentProcess.getContext(host)),
                new RetryClickListener(this));

        if (cancellable) {
            builder.setNegativeButton(WebViewPaymentProcess.getResourceProvider(host).getNWErrorButtonCancelText(WebViewPaymentProcess.getContext(host)), new CancelClickListener(this));
        }

        // The dialog must exist before the key listener is attached, because BackKeyListener needs
        // this instance in order to dismiss it.
        Dialog dialog = builder.create();

        dialog.setOnKeyListener(new BackKeyListener(NetworkErrorDialogTask.this, dialog));
        dialog.show();
    }

}
