/*
 * Shows a DelayedProgressDialog's dialog when run, but only while a show is still requested and
 * the dialog is not yet showing.
 */
package ch.datatrans.payment.android;

class ShowProgressTask implements Runnable {
    final DelayedProgressDialog owner;

    ShowProgressTask(DelayedProgressDialog dpd) {
        owner = dpd;
    }

    @Override
    public void run() {
        // Locking the owner serialises this check with its synchronized show and hide, so a hide
        // that lands between post and run prevents the show.
        synchronized (owner) {
            if (DelayedProgressDialog.isShowRequested(owner) && !DelayedProgressDialog.isDialogShowing(owner)) {
                DelayedProgressDialog.getDialog(owner).show();
                DelayedProgressDialog.setDialogShowing(owner,true);
            }

         }
    }
}
