/*
 * Cancels the host payment process when the network-error dialog's Cancel button is clicked.
 */
package ch.datatrans.payment.android;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final NetworkErrorDialogTask task;

    CancelClickListener(NetworkErrorDialogTask nedt) {
        task = nedt;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        task.host.cancel();
    }
}
