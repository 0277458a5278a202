/*
 * Turns a page-load timeout into an ordinary load error. run calls the controller's
 * onReceivedError with WebViewClient.ERROR_TIMEOUT, so the timer is cancelled, loading stops and
 * the delegate sees the error just as it would from WebView. Any exception on that path is caught
 * and logged as a warning, so run never lets it escape.
 */
package ch.datatrans.payment.android;

import android.util.Log;
import android.webkit.WebViewClient;

class ErrorReportTask implements Runnable {

  final RefreshTask owner;

  ErrorReportTask(RefreshTask owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    try {
      // Simulate that the android Webkit reported a connection timeout error.
      owner.controller.onReceivedError(CustomWebViewClient.getWebView(owner.controller), WebViewClient.ERROR_TIMEOUT,
          logMessages[2], "");
    } catch (Exception e) {
      Log.w(logMessages[0], logMessages[1], e);
    }
  }

  /**
   * Each char is XORed with a key that cycles through five values by index, and the result is
   * interned.
   */
  private static String decode(String text) {
    char[] chars = text.toCharArray();
    int length = chars.length;
    int index = 0;
    if (length <= 1 || length > index) {
      do {
        int key;
        switch (index % 5) {
          case 0:
            key = 70;
            break;
          case 1:
            key = 17;
            break;
          case 2:
            key = 119;
            break;
          case 3:
            key = 12;
            break;
          default:
            key = 56;
            break;
        }
        chars[index] = (char) (key ^ chars[index]);
        index++;
      } while (length > index);
    }
    return new String(chars).intern();
  }

  private static final String[] logMessages = new String[]{
      decode(""),
      decode(""),
      decode("")};
}
