package ch.datatrans.payment.android;

class ShowProgressTask implements Runnable {
    final DelayedProgressDialog owner;

    ShowProgressTask(DelayedProgressDialog dpd) {
        owner = dpd;
    }

    @Override
    public void run() {
        synchronized (owner) {
            if (DelayedProgressDialog.isHidePending(owner) && !DelayedProgressDialog.isDialogShowing(owner)) {
                DelayedProgressDialog.getDialog(owner).show();
                DelayedProgressDialog.setDialogShowing(owner,true);
            }

         }
    }
}
