/*
 * Lets the Back key on a network-error dialog dismiss that dialog and cancel the owning payment
 * process. Other keys return false, so the dialog handles them as usual.
 */
package ch.datatrans.payment.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyListener implements DialogInterface.OnKeyListener {
    final NetworkErrorDialogTask task;
    final Dialog dialog;

    BackKeyListener(NetworkErrorDialogTask nedt, Dialog dia) {
        task = nedt;
        dialog = dia;
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
            task.host.cancel();
            result = true;
        }
        return result;
    }
}
