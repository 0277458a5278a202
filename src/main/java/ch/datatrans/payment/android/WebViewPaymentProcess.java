/*
 * Drives a payment through an embedded web view, shown either in a full-screen dialog or inside a
 * container supplied by the caller. Each constructor captures a Handler and the id of the creating
 * thread. Page loads, error dialogs and view removal are posted to that handler, while a delayed
 * progress indicator reflects busy state. The base class calls the overridden hooks, and static
 * accessors let other classes in this package read and set private state and report page outcomes.
 */
package ch.datatrans.payment.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import ch.datatrans.payment.Payment;
import ch.datatrans.payment.PaymentMethod;
import ch.datatrans.payment.PaymentProcess;
import ch.datatrans.payment.PostRequest;

import java.util.Locale;

final class WebViewPaymentProcess extends PaymentProcess {

	private static final String logTag = "".intern();

	private Dialog dialog;
	private CustomWebView webView;
	
	private DelayedProgressDialog progressIndicator;
	private Context context;
	private Handler handler;
	/**
	 * Id of the thread that ran the constructor; release compares it with the current thread to
	 * decide whether view removal can run directly.
	 */
	private long threadId;
	private IResourceProvider resourceProvider;
	/**
	 * Set by sync and checked by sendPostRequest under the same lock, so no page load is posted
	 * after a stop.
	 */
	private boolean stopped;
	private ViewGroup container;

	WebViewPaymentProcess(IResourceProvider resourceProvider, Context context, Payment payment)
			throws IllegalArgumentException {

		super(payment);

		// Context is checked before resourceProvider, so if both are null messages[2] is thrown.
		if (context == null) {
			throw new IllegalArgumentException(messages[2]);
		}
		if (resourceProvider == null) {
			throw new IllegalArgumentException(messages[1]);
		}
		this.resourceProvider = resourceProvider;
		this.context = context;
		this.dialog = new ProcessDialog(this, this.context, android.R.style.Theme);
		// The no-argument Handler binds to the current thread's Looper, so this constructor must
		// run on a thread that has one.
		this.handler = new Handler();
		this.threadId = Thread.currentThread().getId();
		this.progressIndicator = new DelayedProgressDialog(this.context, this.resourceProvider.getNWIndicatorMessageText(this.context));

	}

	WebViewPaymentProcess(IResourceProvider resourceProvider, Context context, Payment payment, PaymentMethod paymentMethod)
			throws IllegalArgumentException {

		super(payment, paymentMethod);

		if (context == null) {
			throw new IllegalArgumentException(messages[2]);
		}
		if (resourceProvider == null) {
			throw new IllegalArgumentException(messages[1]);
		}
		this.resourceProvider = resourceProvider;
		this.context = context;
		this.dialog = new PaymentDialog(this, this.context, android.R.style.Theme);
		this.handler = new Handler();
		this.threadId = Thread.currentThread().getId();
		this.progressIndicator = new DelayedProgressDialog(this.context, this.resourceProvider.getNWIndicatorMessageText(this.context));
	}

	WebViewPaymentProcess(IResourceProvider resourceProvider, ViewGroup container, Payment payment, PaymentMethod paymentMethod)
			throws IllegalArgumentException {

		super(payment, paymentMethod);

		if (container == null) {
			throw new IllegalArgumentException(messages[0]);
		}
		if (resourceProvider == null) {
			throw new IllegalArgumentException(messages[1]);
		}
		this.resourceProvider = resourceProvider;
		this.container = container;
		// No dialog is created here, so release later removes the view from the container instead
		// of dismissing a dialog.
		this.context = container.getContext();
		this.handler = new Handler();
		this.threadId = Thread.currentThread().getId();
		progressIndicator = new DelayedProgressDialog(context, this.resourceProvider.getNWIndicatorMessageText(this.context));
	}

	@SuppressLint("NewApi")
	private CustomWebView createWebView() {
		CustomWebView webView = new CustomWebView(context);
		webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// Passes 40 * 1000 = 40000 to the custom web view's timeout.
		webView.setTimeout(40 * 1000);

		WebSettings settings = webView.getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		// setDisplayZoomControls exists only from Honeycomb on, so older platforms skip the call;
		// newer ones hide the on-screen buttons while zoom stays enabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			settings.setDisplayZoomControls(false);
		}

		webView.setWebViewClient(new PaymentWebViewClient(this));
		webView.setWebChromeClient(new WebChromeClient());

		return webView;
	}

	@Override
	protected synchronized void sendPostRequest(final PostRequest request, final int paymentMethodTypeId, final String paymentMethodCode) {
		if (!stopped) {
			// Loading is posted rather than run here, so it happens on the handler's thread; the
			// progress indicator is then shown.
			handler.post(new LoadPageTask(this, paymentMethodCode, paymentMethodTypeId, request));
			onBusy(true);
		}
	}

	@Override
	protected void onError(final String message, final Throwable exception) {
		if (exception == null) {
			Log.w(logTag, message);
		} else {
			Log.w(logTag, message, exception);
		}
	}

	@Override
	protected void onResult(final boolean cancellable) {
		// The cancellable flag is passed on to the network-error dialog task, which runs on the
		// handler's thread.
		handler.post(new NetworkErrorDialogTask(this, cancellable));
	}

	@Override
	protected void onFinished() {
		// The indicator is dismissed only when the host Activity is finishing; if the context is
		// not an Activity, or the Activity is not finishing, it is left as it is.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			progressIndicator.dismissDialog();
		}
	}

	@Override
	protected void onBusy(final boolean indicateActivity) {
		if (indicateActivity) {
			progressIndicator.show();
		} else {
			progressIndicator.forceHide();
		}
	}

	@Override
	protected boolean isTestMode() {
		return true;
	}

	@Override
	protected void cleanup() {
		progressIndicator.dismissDialog();
	}

	@Override
	protected synchronized void sync() {
		// Setting stopped under the instance lock blocks later sendPostRequest calls, and
		// stopLoading then halts the page currently loading.
		stopped = true;
		webView.stopLoading();
	}

	@Override
	protected void release() {
		// dialog is null only for the container constructor, which is why that case removes the
		// view instead.
		if (dialog != null) {
			dialog.dismiss();
		} else {
			// The view must be removed on the thread that created this process
			Runnable removeView = new RemoveViewTask(this);
			if (Thread.currentThread().getId() == threadId) {
				removeView.run();
			} else {
				handler.post(removeView);
			}
		}
	}

	@Override
	protected String getPageLanguage() {
		// Returns the default locale's language code, for example "de" for a German locale.
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Static accessors let other classes in this package reach this process's private fields and
	 * methods.
	 */
	static CustomWebView getWebView(WebViewPaymentProcess process) {
		return process.webView;
	}

	static void setWebView(WebViewPaymentProcess process, CustomWebView webView) {
		process.webView = webView;
	}

	static CustomWebView newWebView(WebViewPaymentProcess process) {
		return process.createWebView();
	}

	static Dialog getDialog(WebViewPaymentProcess process) {
		return process.dialog;
	}

	static ViewGroup getContainer(WebViewPaymentProcess process) {
		return process.container;
	}

	static Context getContext(WebViewPaymentProcess process) {
		return process.context;
	}

	static IResourceProvider getResourceProvider(WebViewPaymentProcess process) {
		return process.resourceProvider;
	}

	static void resumeProcess(WebViewPaymentProcess process) {
		process.resume();
	}

	static void pageSucceeded(WebViewPaymentProcess process, String alias, String code, String pan, String cardHolder,
			String month, String year) {
		// code is converted by mapCode, while month and year are converted by resolveCode before
		// being passed to initPaymentMethod.
		process.initPaymentMethod(alias, process.mapCode(code), pan, cardHolder, process.resolveCode(month),
				process.resolveCode(year));
	}

	static void pageFailed(WebViewPaymentProcess process, String errorCode) {
		// An unresolvable code becomes 0: if resolveCode returns null, createBusinessError(0) is
		// reported.
		Integer code = process.resolveCode(errorCode);
		process.reportError(process.createBusinessError(code == null ? 0 : code));
	}

	static void reportAbort(WebViewPaymentProcess process, String message) {
		process.reportError(process.createError(message));
	}

	private static final String messages[] = {
		"".intern(), "".intern(), "".intern()
	};
}
