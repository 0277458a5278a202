/*
 * Sits between a WebView and an optional delegate WebViewClient. Each callback is passed on to the
 * delegate when one is set, and this client adds a page-load timeout and a post-load script.
 * onPageStarted records the URL as pending and restarts a java.util.Timer that schedules a
 * RefreshTask. A finish for that URL, or an error, auth or SSL callback, cancels the timer. While
 * a payment method code is set, each finished page runs a script from ScriptBuilder in the
 * WebView. Other classes in the package reach the private state through the static apply and get
 * methods.
 */
package ch.datatrans.payment.android;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Timer;

/**
 * This WebViewClient takes care of delivering events to the appropriate
 * control objects.
 */
class CustomWebViewClient extends android.webkit.WebViewClient {

  final CustomWebView owner;

  /**
   * Page-load timeout in milliseconds; zero or negative disables the timer. It is only read and
   * written through synchronized methods.
   */
  private int timeoutMillis;

  /** Input for the script that is run once a page has finished loading. */
  private String paymentMethodCode;
  private int paymentMethodTypeId;

  /**
   * URL of the load being timed. It is cleared only when that page finishes, so a finish for any
   * other URL leaves the timer running.
   */
  private String pendingUrl;

  /**
   * Optional receiver of the forwarded callbacks. When null, the callbacks only do this class's
   * own work and the shouldOverride methods return false.
   */
  private android.webkit.WebViewClient delegate;

   private Timer timer;

  private WebView webView;

  private Handler handler;

  /**
   * Prefix put before the script when it is run through loadUrl on older API levels. It is built
   * at class load by XORing each char with a key that repeats every five positions.
   */
  private static final String jsUrlPrefix;

  static {
    char[] chars = "".toCharArray();
    int length = chars.length;
    int index = 0;
    if (length <= 1 || length > index) {
      do {
        int key;
        switch (index % 5) {
          case 0:
            key = 58;
            break;
          case 1:
            key = 117;
            break;
          case 2:
            key = 91;
            break;
          case 3:
            key = 121;
            break;
          default:
            key = 106;
            break;
        }
        chars[index] = (char) (key ^ chars[index]);
        index++;
      } while (length > index);
    }
    jsUrlPrefix = new String(chars).intern();
  }

  private CustomWebViewClient(CustomWebView owner, WebView webView) {
    super();
    this.owner = owner;
    this.webView = webView;
    // A Handler made this way is tied to the Looper of the constructing thread, so work posted
    // through getHandler runs on that thread.
    handler = new Handler();
  }

  /**
   * Package-level entry point; the marker argument is not read and only selects this constructor.
   */
  CustomWebViewClient(CustomWebView owner, WebView webView, ConstructorMarker marker) {
    this(owner, webView);
  }

  private void setDelegate(android.webkit.WebViewClient client) {
    delegate = client;
  }

  /**
   * The old Timer is dropped before a new one is made, so this client has at most one timeout
   * pending. With a timeout of 30000, RefreshTask runs 30 s after the latest restart unless
   * cancelled first.
   */
  private synchronized void restartTimer() {
    cancelTimer();

    if (timeoutMillis > 0) {
      timer = new Timer();
      timer.schedule(new RefreshTask(CustomWebViewClient.this), timeoutMillis);
    }
  }

  private synchronized void cancelTimer() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }

  private synchronized void setTimeout(int timeoutMillis) {
    this.timeoutMillis = timeoutMillis;
  }

  private synchronized int currentTimeout() {
    return timeoutMillis;
  }

  /**
   * Starts timing url without waiting for onPageStarted; a later onPageStarted replaces the URL
   * and restarts the timer.
   */
  private void setPendingUrl(String url) {
    pendingUrl = url;
    restartTimer();
  }

  private void setScript(String paymentMethodCode, int paymentMethodTypeId) {
    this.paymentMethodCode = paymentMethodCode;
    this.paymentMethodTypeId = paymentMethodTypeId;
  }

  private android.webkit.WebViewClient currentDelegate() {
    return delegate;
  }

  /**
   * These static accessors expose the private setters and state to other classes in the package.
   */
  static void stopTimer(CustomWebViewClient client) {
    client.cancelTimer();
  }

  static void applyTimeout(CustomWebViewClient client, int timeoutMillis) {
    client.setTimeout(timeoutMillis);
  }

  static void applyDelegate(CustomWebViewClient client, android.webkit.WebViewClient delegate) {
    client.setDelegate(delegate);
  }

  static void applyPendingUrl(CustomWebViewClient client, String url) {
    client.setPendingUrl(url);
  }

  static void applyScript(CustomWebViewClient client, String paymentMethodCode, int paymentMethodTypeId) {
    client.setScript(paymentMethodCode, paymentMethodTypeId);
  }

  static Handler getHandler(CustomWebViewClient client) {
    return client.handler;
  }

  static String getPendingUrl(CustomWebViewClient client) {
    return client.pendingUrl;
  }

  static WebView getWebView(CustomWebViewClient client) {
    return client.webView;
  }

  static android.webkit.WebViewClient delegateOf(CustomWebViewClient client) {
    return client.currentDelegate();
  }

  static int getTimeout(CustomWebViewClient client) {
    return client.currentTimeout();
  }

  @Override
  public synchronized void onPageStarted(WebView view, String url, Bitmap favicon) {
    // The newest started page becomes the one being timed, replacing any earlier pending URL.
    pendingUrl = url;

    restartTimer();

    if (delegate != null) {
      delegate.onPageStarted(view, url, favicon);
    }
  }

  @Override
  @SuppressLint("NewApi")
  public synchronized void onPageFinished(WebView view, String url) {
    final boolean pmd = PaymentProcessAndroid.debug;

    // Only a finish for the pending URL, or that URL plus a fragment, stops the timer.
    if (urlMatches(pendingUrl, url)) {
      pendingUrl = null;
      cancelTimer();
    }

    // The script runs after every finished page while a code is set; nothing in this class clears
    // the code.
    if (paymentMethodCode != null) {
      DisplayMetrics metrics = webView.getContext().getResources().getDisplayMetrics();
      float scale = metrics.density;

      // Converts the view width from pixels to density-independent pixels; for example, 1080 px at
      // density 3.0 gives 360.
      float scriptWidth = this.webView.getWidth() / scale;

      String s = ScriptBuilder.build(paymentMethodTypeId, scriptWidth, paymentMethodCode);
      // evaluateJavascript exists only from KitKat on, so older versions run the script through
      // loadUrl with the prefix. Newer versions evaluate it directly and ignore the result through
      // the null callback.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
          this.webView.loadUrl(jsUrlPrefix + s);
          if (pmd) {
              this.webView.evaluateJavascript(s, null);
          }
      } else {
          this.webView.evaluateJavascript(s,
              null);
      }
    }

    if (delegate != null) {
      delegate.onPageFinished(view, url);
    }
  }

  @Override
  public void onLoadResource(WebView view, String url) {
    if (delegate != null) {
      delegate.onLoadResource(view, url);
    }
  }

  /**
   * True when both URLs are non-null and url2 equals url1 or is url1 followed by a fragment.
   * Pending pay/x matches pay/x#top but not pay/xy. charAt stays in range because startsWith
   * without equality means url2 is longer than url1.
   */
  private boolean urlMatches(String url1, String url2) {
    return url1 != null && url2 != null &&
      (url1.equals(url2) || url2.startsWith(url1) && url2.charAt(url1.length()) == '#');
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    // Cancelling first keeps a pending timeout from reporting a second error for the same load;
    // stopLoading halts the failed page before the delegate is told.
    cancelTimer();

    webView.stopLoading();

    if (delegate != null) {
      delegate.onReceivedError(view, errorCode, description, failingUrl);
    }
  }

  @Override
  public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
    // Auth and SSL prompts wait for a decision, so the timer is cancelled and that wait does not
    // count toward the timeout. Only a new page start or setPendingUrl starts it again.
    cancelTimer();

    if (delegate != null) {
      delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
    }
  }

  @Override
  public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    cancelTimer();

    if (delegate != null) {
      delegate.onReceivedSslError(view, handler, error);
    }
  }

  @Override
  public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
    if (delegate != null) {
      delegate.doUpdateVisitedHistory(view, url, isReload);
    }
  }

  @Override
  public void onFormResubmission(WebView view, Message dontResend, Message resend) {
    if (delegate != null) {
      delegate.onFormResubmission(view, dontResend, resend);
    }
  }

  @Override
  public void onScaleChanged(WebView view, float oldScale, float newScale) {
    if (delegate != null) {
      delegate.onScaleChanged(view, oldScale, newScale);
    }
  }

  @Override
  public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
    if (delegate != null) {
      delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
    }
  }

  @Override
  public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
    if (delegate != null) {
      delegate.onUnhandledKeyEvent(view, event);
    }
  }

  @Override
  public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
    if (delegate != null) {
      return delegate.shouldOverrideKeyEvent(view, event);
    } else {
      return false;
    }
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // Returning false when there is no delegate lets the WebView load the URL itself.
    if (delegate != null) {
      return delegate.shouldOverrideUrlLoading(view, url);
    } else {
      return false;
    }
  }
}
