package ch.datatrans.payment.android;

class HideProgressTask implements Runnable {
    final DelayedProgressDialog owner;

    HideProgressTask(DelayedProgressDialog dpd) {
        owner = dpd;
    }

    @Override
    public void run() {
        synchronized (owner) {
            if (!DelayedProgressDialog.isShowRequested(owner) && DelayedProgressDialog.isDialogShowing(owner)) {
                DelayedProgressDialog.getDialog(owner).dismiss();
                DelayedProgressDialog.setDialogShowing(owner, false);
            }
        }
    }
}
