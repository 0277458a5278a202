package ch.datatrans.payment;

/**
 * Listener that is called back with a payment process.
 */
public interface PaymentListener {

	/**
	 * @param process
	 *            of payment
	 */
	public void onResult(PaymentProcess process);

}
