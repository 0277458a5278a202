/*
 * Resumes the host payment process through WebViewPaymentProcess.resumeProcess when the
 * network-error dialog's Retry button is clicked.
 */
package ch.datatrans.payment.android;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final NetworkErrorDialogTask task;

    RetryClickListener(NetworkErrorDialogTask nedt) {
        task = nedt;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        WebViewPaymentProcess.resumeProcess(task.host);
    }
}
