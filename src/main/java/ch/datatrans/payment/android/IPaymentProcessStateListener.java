package ch.datatrans.payment.android;

/**
 * Told of each state change of a payment process.
 */
public interface IPaymentProcessStateListener {

	void paymentProcessStateChanged(PaymentProcessAndroid process);
}
