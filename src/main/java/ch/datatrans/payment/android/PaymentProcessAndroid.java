package ch.datatrans.payment.android;

import android.view.ViewGroup;

import ch.datatrans.payment.AliasPaymentMethod;
import ch.datatrans.payment.Payment;
import ch.datatrans.payment.PaymentMethod;
import ch.datatrans.payment.PaymentProcessState;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A payment process whose page steps are shown in a web view inside the given container. Its
 * listeners are told of each state change, on the process's own thread.
 */
public class PaymentProcessAndroid {

	public static boolean debug;

	private final WebViewPaymentProcess process;
	private final CopyOnWriteArrayList<IPaymentProcessStateListener> stateListeners = new CopyOnWriteArrayList<IPaymentProcessStateListener>();

	public PaymentProcessAndroid(IResourceProvider resourceProvider, ViewGroup container, Payment payment,
			PaymentMethod paymentMethod) throws IllegalArgumentException {
		process = new WebViewPaymentProcess(resourceProvider, container, payment, paymentMethod);
		process.setServerUrl(resourceProvider.getServerUrl(container.getContext()));
		process.addListener(new ProcessStateDispatcher(this));
	}

	public void setTestingEnabled(boolean enabled) {
		process.setAlternateEndpoint(!enabled);
	}

	public void addStateListener(IPaymentProcessStateListener listener) {
		stateListeners.add(listener);
	}

	public void start() throws IllegalStateException {
		process.start();
	}

	public PaymentProcessState getState() {
		return process.getState();
	}

	public AliasPaymentMethod getAliasPaymentMethod() throws IllegalStateException {
		return process.getCompletedAlias();
	}

	public Exception getException() throws IllegalStateException {
		return process.getError();
	}

	static CopyOnWriteArrayList<IPaymentProcessStateListener> getStateListeners(PaymentProcessAndroid process) {
		return process.stateListeners;
	}
}
