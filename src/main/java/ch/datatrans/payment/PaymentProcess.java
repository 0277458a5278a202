/*
 * Drives one payment through the states held in the volatile state field, from NOT_STARTED to one
 * of COMPLETED, ERROR or CANCELED. start marks the process STARTED and runs a SubmitTask on a
 * single-thread executor. The package-level static helpers let such tasks read fields and call the
 * private steps: alias creation, alias check, post request and completion. A subclass supplies
 * page sending, busy and result callbacks, sync, cleanup and release. Each terminal path notifies
 * listeners and shuts the executor down, so queued or later tasks do not run.
 */
package ch.datatrans.payment;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

public abstract class PaymentProcess {

	public static int sequence;

	private Payment payment;
	private PaymentMethod paymentMethod;
	/**
	 * Set by alias creation, by tasks through setAlias, or in completePayment from the status
	 * response; copied to completedAlias on success.
	 */
	private volatile AliasPaymentMethod alias;
	private PaymentClient client;
	private PaymentOptions options;

	private volatile String reference;
	private String language;
	private String processName = "";
	private volatile AliasPaymentMethod completedAlias;

	/**
	 * True only once a post request has been built for an alias card; cancel calls sync only while
	 * it is set, and reportError and initPaymentMethod clear it.
	 */
	private volatile boolean aliasReady;
	private volatile PaymentProcessState state;

	private volatile Exception error;

	private CopyOnWriteArrayList<PaymentListener> listeners = new CopyOnWriteArrayList<PaymentListener>();

	private Runnable completionTask;

	private boolean deferred;
	private Runnable startTask;

	/**
	 * One worker thread, so submitted tasks run one after another and never overlap; after
	 * shutdownNow further execute calls are rejected by the executor.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * this(payment) runs first, so a null payment is reported before a null method; the method is
	 * cloned.
	 */
	public PaymentProcess(Payment payment, PaymentMethod paymentMethod) throws IllegalArgumentException {
		this(payment);

		if (paymentMethod == null) {
			throw new IllegalArgumentException("");
		}

		this.paymentMethod = paymentMethod.clone();
	}

	/**
	 * getPageLanguage is called here, before any subclass constructor body has run; the client is
	 * built while processName is still its initial value.
	 */
	public PaymentProcess(Payment payment) throws IllegalArgumentException {
		if (payment == null) {
			throw new IllegalArgumentException("");
		}

		this.state = PaymentProcessState.NOT_STARTED;
		this.language = getPageLanguage();
		this.payment = payment.clone();
		this.options = new PaymentOptions();
		this.client = new PaymentClient(processName, payment.getMerchantId(), "", isTestMode());
	}

	/**
	 * Iterates a snapshot of the copy-on-write list, so listeners added or removed during a
	 * notification are not seen in that pass.
	 */
	private void notifyListeners() {
		for (PaymentListener listener : listeners) {
			listener.onResult(this);
		}
	}

	/**
	 * Routes a failing sync to onError so cancel still reaches release, cleanup and notification.
	 */
	private void syncQuietly() {
		try {
			sync();
		} catch (Exception e) {
			onError("", e);
		}
	}

	/**
	 * Remembers the FinishTask as completionTask so resume can resubmit it in IN_COMPLETION.
	 */
	public void beginCompletion() throws IllegalStateException {
		if (state != PaymentProcessState.BEFORE_COMPLETION) {
			throw new IllegalStateException("");
		}

		scheduleBeforeCompletion();
	}

	protected abstract boolean isTestMode();

	// points the client at the payment server
	public void setServerUrl(String url) {
		client.setServerUrl(url);
	}

	public PaymentOptions getOptions() {
		return options;
	}

	/**
	 * Check and set happen under the lock so only one caller can start; listeners are notified
	 * outside it, and startTask is kept for resume.
	 */
	public void start() throws IllegalStateException {
		synchronized (this) {
			if (state != PaymentProcessState.NOT_STARTED) {
				throw new IllegalStateException("");
			}

			state = PaymentProcessState.STARTED;
		}

		notifyListeners();

		startTask = new SubmitTask(this);
		executor.execute(startTask);
	}

	public void addListener(PaymentListener listener) {
		listeners.add(listener);
	}

	public void removeListener(PaymentListener listener) {
		listeners.remove(listener);
	}

	// switches the client between its two configured endpoints
	public void setAlternateEndpoint(boolean alternate) {
		client.setEndpoint(alternate ? "" : "");
	}

	/**
	 * Throws before start, returns quietly in any terminal state, and otherwise claims CANCELED
	 * under the lock before tearing down outside it.
	 */
	public void cancel() throws IllegalStateException {
		synchronized (this) {
			if (state == PaymentProcessState.NOT_STARTED) {
				throw new IllegalStateException("");
			} else if (state == PaymentProcessState.CANCELED) {
				return;
			} else if (state == PaymentProcessState.ERROR || state == PaymentProcessState.COMPLETED) {
				return;
			}

			state = PaymentProcessState.CANCELED;
		}

		if (aliasReady) {
			syncQuietly();
		}

		notifyBusy(false);

		release();
		cleanup();

		notifyListeners();
		executor.shutdownNow();
	}

	public PaymentProcessState getState() {
		return state;
	}

	protected String getLogTag() {
		return "";
	}

	protected String getDisplayName() {
		return "";
	}

	/**
	 * Accepts only BusinessException, RuntimeException or SSLException, else throws
	 * IllegalArgumentException. Only the first error in a non-terminal state is kept; later ones
	 * go to onError with the state. Example: a NullPointerException while STARTED becomes a
	 * TechnicalException wrapping it, state turns ERROR, and listeners then see ERROR.
	 */
	private void handleError(Exception e) throws IllegalArgumentException {
		if ((e instanceof BusinessException) || (e instanceof RuntimeException) || (e instanceof SSLException)) {
			boolean notify = false;

			synchronized (this) {
				if (state != PaymentProcessState.ERROR && state != PaymentProcessState.CANCELED && state != PaymentProcessState.COMPLETED) {
					notify = true;

					if ((e instanceof RuntimeException) && !(e instanceof TechnicalException)) {
						error = new TechnicalException("", e);
					} else {
						error = e;
					}

					state = PaymentProcessState.ERROR;
				} else {
					onError("" + state, e);
				}
			}

			if (notify) {
				notifyBusy(false);
				release();
				cleanup();
				notifyListeners();
				executor.shutdownNow();
			}
		} else {
			throw new IllegalArgumentException("");
		}
	}

	/**
	 * Requests an alias for the card number, wraps it through createAlias and continues into
	 * processAliasCard on the same thread. An AbortException reports a cancellable result and
	 * leaves the state unchanged.
	 */
	private void createAliasAndProcess(final Payment payment, PaymentMethodCreditCard paymentMethod) {
		try {
			notifyBusy(true);

			alias = paymentMethod.createAlias(client.requestAlias(paymentMethod.getCardNumber()));
			processAliasCard(payment, (AliasPaymentMethodCreditCard) alias);
		} catch (BusinessException e) {
			notifyBusy(false);

			handleError(e);
		} catch (AbortException e) {
			notifyBusy(false);
			notifyResult(true);
		} catch (RuntimeException e) {
			notifyBusy(false);

			handleError(e);
		}
	}

	/**
	 * The reference from checkAlias is stored for completion; needsPage decides between sending a
	 * page request, with aliasReady set before sending, and scheduling completion directly.
	 */
	private void processAliasCard(final Payment payment, AliasPaymentMethodCreditCard alias) {
		try {
			notifyBusy(true);

			BooleanStringPair pair = client.checkAlias(alias.getAlias(), payment.getAmount());
			reference = pair.getReference();

			if (pair.needsPage()) {
				PostRequest postRequest = client.createPostRequest(payment, alias, reference);
				this.aliasReady = true;
				sendRequest(postRequest);
			} else {
				this.scheduleCompletionTask();
			}
		} catch (BusinessException e) {
			notifyBusy(false);

			handleError(e);
		} catch (AbortException e) {
			notifyBusy(false);
			notifyResult(true);
		} catch (RuntimeException e) {
			notifyBusy(false);

			handleError(e);
		}
	}

	protected Integer resolveCode(String ccCode) {
		return PaymentClient.resolveCode(ccCode);
	}

	protected String mapCode(String ccCode) {
		return PaymentClient.mapCode(ccCode);
	}

	protected Exception createError(String message) {
		return new AbortException(message);
	}

	protected Exception createBusinessError(int code) {
		return new BusinessException("", code);
	}

	/**
	 * Resubmits the stored task for the current phase; in any other state it throws.
	 */
	protected void resume() throws IllegalStateException {
		if (state == PaymentProcessState.STARTED) {
			executor.execute(startTask);
		} else if (state == PaymentProcessState.IN_COMPLETION) {
			executor.execute(completionTask);
		} else {
			throw new IllegalStateException("" + state);
		}
	}

	/**
	 * Entry for subclasses reporting page failures: an abort while non-terminal schedules a
	 * ResetTask, and any other exception goes through handleError and its type check.
	 */
	protected void reportError(Exception e) throws IllegalArgumentException {
		aliasReady = false;

		if (e instanceof AbortException) {
			if (state != PaymentProcessState.ERROR && state != PaymentProcessState.CANCELED && state != PaymentProcessState.COMPLETED) {
				executor.execute(new ResetTask(this));
			} else {
				onError("" + state, e);
			}
		} else {
			handleError(e);
		}
	}

	private void scheduleCompletionTask() {
		executor.execute(new CompletionTask(this));
	}

	private void scheduleBeforeCompletion() {
		completionTask = new FinishTask(this);
		executor.execute(completionTask);
	}

	/**
	 * pmt stays 0 and pmc null when no payment method is set, as after the one-argument
	 * constructor.
	 */
	private void sendRequest(PostRequest postRequest) {
		int pmt = 0;
		String pmc = null;

		try {
			if (paymentMethod != null) {
				pmt = paymentMethod.getType().getId();
				pmc = paymentMethod.getType().getCode();
			}

			sendPostRequest(postRequest, pmt, pmc);
		} catch (Exception e) {
			handleError(e);
		}
	}

	protected abstract void sendPostRequest(final PostRequest request, final int paymentMethodTypeId, final String paymentMethodCode);

	/**
	 * With an alias, authorizes it; for a card alias the CVV is read from paymentMethod only when
	 * that is a different object from the alias. Without one, queries the status and derives an
	 * alias: an alias-card payment method is reused, otherwise only the two types tested below
	 * take the response alias, and others leave it null. Success sets completedAlias and
	 * COMPLETED, then notifies and shuts down; an abort reports a non-cancellable result.
	 */
	private void completePayment() {
		String cvv = null;

		try {
			notifyBusy(true);

			if (this.alias != null) {
				if (this.alias instanceof AliasPaymentMethodCreditCard) {
					if (paymentMethod != this.alias) {
						cvv = ((PaymentMethodCreditCard) paymentMethod).getStringCVV();
					}

					client.authorizeAlias(options, reference, payment, alias, cvv);
				} else {
					client.authorizeAlias(options, reference, payment, alias, null);
				}
			} else {
				PaymentResponse response = client.queryStatus(options, payment.getReferenceNumber(), reference);

				if (paymentMethod instanceof AliasPaymentMethodCreditCard) {
					alias = (AliasPaymentMethodCreditCard) paymentMethod;
				} else if (response.getAlias() != null) {
					if (paymentMethod.getType() == PaymentMethodType.PAYPAL) {
						alias = new AliasPaymentMethod(PaymentMethodType.PAYPAL, response.getAlias());
					} else if (paymentMethod.getType() == PaymentMethodType.PFCARD) {
						alias = new AliasPaymentMethodPostFinanceCard(response.getAlias(), response.getCardDetails());
					}
				}
			}

			notifyBusy(false);

			cleanup();

			completedAlias = alias;
			state = PaymentProcessState.COMPLETED;
			notifyListeners();
			executor.shutdownNow();
		} catch (BusinessException e) {
			notifyBusy(false);

			handleError(e);
		} catch (AbortException e) {
			notifyBusy(false);
			notifyResult(false);
		} catch (RuntimeException e) {
			notifyBusy(false);

			handleError(e);
		}
	}

	/**
	 * Readable only in COMPLETED; may be null when no alias was derived.
	 */
	public AliasPaymentMethod getCompletedAlias() throws IllegalStateException {
		if (state != PaymentProcessState.COMPLETED) {
			throw new IllegalStateException("");
		}

		return completedAlias;
	}

	public Exception getError() throws IllegalStateException {
		if (state != PaymentProcessState.ERROR) {
			throw new IllegalStateException("");
		}

		return error;
	}

	/**
	 * Must be chosen before start; tasks read it through isDeferred.
	 */
	public void setDeferred(boolean flag) throws IllegalStateException {
		if (state != PaymentProcessState.NOT_STARTED) {
			throw new IllegalStateException("");
		}

		deferred = flag;
	}

	/**
	 * Keeps an existing reference and payment method; a method is built only for a known type
	 * code, as an alias card when pan and month are non-null (year may be null), and completion is
	 * scheduled in every case.
	 */
	protected void initPaymentMethod(String alias, String type, String pan, String cardHolder, Integer month, Integer year) {
		aliasReady = false;
		if (reference == null) {
			reference = alias;
		}

		if (paymentMethod == null) {
			PaymentMethodType pmt = PaymentMethodType.fromCode(type);
			if (pmt != null) {
				if (pan != null && month != null) {
					paymentMethod = new AliasPaymentMethodCreditCard(pmt, alias, pan, year, month, cardHolder);
				} else {
					paymentMethod = new PaymentMethod(pmt, false);
				}
			}
		}

		scheduleCompletionTask();
	}

	/**
	 * Static accessors give package tasks field access; setState writes without the lock or any
	 * state check.
	 */
	static PaymentProcessState setState(PaymentProcess process, PaymentProcessState state) {
		process.state = state;
		return state;
	}

	static PaymentProcessState getState(PaymentProcess process) {
		return process.state;
	}

	static boolean setAliasReady(PaymentProcess process, boolean aliasReady) {
		process.aliasReady = aliasReady;
		return aliasReady;
	}

	static boolean isDeferred(PaymentProcess process) {
		return process.deferred;
	}

	static AliasPaymentMethod setAlias(PaymentProcess process, AliasPaymentMethod alias) {
		process.alias = alias;
		return alias;
	}

	static String getLanguage(PaymentProcess process) {
		return process.language;
	}

	static PaymentMethod getPaymentMethod(PaymentProcess process) {
		return process.paymentMethod;
	}

	static Payment getPayment(PaymentProcess process) {
		return process.payment;
	}

	static PaymentOptions getOptions(PaymentProcess process) {
		return process.options;
	}

	static PaymentClient getClient(PaymentProcess process) {
		return process.client;
	}

	static AliasPaymentMethod getAlias(PaymentProcess process) {
		return process.alias;
	}

	static void runCompletion(PaymentProcess process) {
		process.completePayment();
	}

	static void runAliasCard(PaymentProcess process, Payment payment, AliasPaymentMethodCreditCard alias) {
		process.processAliasCard(payment, alias);
	}

	static void triggerCompletionTask(PaymentProcess process) {
		process.scheduleCompletionTask();
	}

	static void runSendRequest(PaymentProcess process, PostRequest postRequest) {
		process.sendRequest(postRequest);
	}

	static void runNotifyResult(PaymentProcess process, boolean cancellable) {
		process.notifyResult(cancellable);
	}

	/**
	 * Subclass callback exceptions go to onError so the calling step carries on.
	 */
	private void notifyResult(boolean cancellable) {
		try {
			onResult(cancellable);
		} catch (Exception e) {
			onError("", e);
		}
	}

	/**
	 * Same guard for the busy callback, which each step calls before returning or handing off
	 * errors.
	 */
	private void notifyBusy(boolean busy) {
		try {
			onBusy(busy);
		} catch (Exception e) {
			onError("", e);
		}
	}

	static void runBeforeCompletion(PaymentProcess process) {
		process.scheduleBeforeCompletion();
	}

	static void runNotifyBusy(PaymentProcess process, boolean busy) {
		process.notifyBusy(busy);
	}

	static void runCreateAliasCard(PaymentProcess process, Payment payment, PaymentMethodCreditCard alias) {
		process.createAliasAndProcess(payment, alias);
	}

	static void runNotifyListeners(PaymentProcess process) {
		process.notifyListeners();
	}

	protected abstract void release();

	protected abstract void sync();

	protected abstract void onError(String message, Throwable e);

	protected abstract void cleanup();

	protected abstract String getPageLanguage();

	protected abstract void onResult(boolean cancellable);

	protected abstract void onFinished();

	protected abstract void onBusy(boolean busy);

	protected String getErrorPrefix() {
		return "";
	}
}
