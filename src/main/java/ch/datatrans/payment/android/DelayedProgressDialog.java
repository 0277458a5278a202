package ch.datatrans.payment.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

/**
 * Progress dialog whose hiding is delayed, so that it does not flicker when it would be shown for only
 * a few milliseconds.
 */
final class DelayedProgressDialog {

  private static final long DELAY = 300L;
  private Handler handler;
  private int pendingCount;
  private boolean showRequested;
  private boolean dialogShowing;
  
  private ProgressDialog dialog;
  
  private Runnable hideTask = new HideProgressTask(this);
  
  private Runnable showTask = new ShowProgressTask(this);

  /**
   * Creates a delayed progress dialog.
   */
  DelayedProgressDialog(Context context, CharSequence text) {
    dialog = new ProgressDialog(context);
    dialog.setIndeterminate(true);
    dialog.setMessage(text);
    dialog.setCancelable(false);

    handler = new Handler();
  }

  static boolean isDialogShowing(DelayedProgressDialog progress) {
    return progress.dialogShowing;
  }

  static boolean setDialogShowing(DelayedProgressDialog progress, boolean showing) {
    progress.dialogShowing = showing;
    return showing;
  }

  static boolean isShowRequested(DelayedProgressDialog progress) {
    return progress.showRequested;
  }

  static ProgressDialog getDialog(DelayedProgressDialog progress) {
    return progress.dialog;
  }
  
  synchronized void dismissDialog() {
    dialog.dismiss();
  }

  /**
   * Hides the dialog, but only if there are no more references left that have made a show request.
   */
  synchronized void hide() {
    if (pendingCount == 1) {
      showRequested = false;
      handler.postDelayed(hideTask, DELAY);
    }
    
    if (pendingCount > 0) {
      --pendingCount;
    }
  }

  /**
   * Hides the dialog, regardless if there exists a show request or not.
   */
  synchronized void forceHide() {
    if (pendingCount > 0) {
      pendingCount = 0;
      showRequested = false;
      handler.postDelayed(hideTask, DELAY);
    }
  }

  /**
   * Shows the dialog.
   */
  synchronized void show() {
    handler.removeCallbacks(hideTask);

    if (pendingCount == 0) {
      showRequested = true;
      handler.post(showTask);
    }
    
    ++pendingCount;
  }

}
