package ch.datatrans.payment;

/**
 * The connection to the payment server was lost; the step may be retried.
 */
public class AbortException extends Exception {

	private static final long serialVersionUID = 1L;

	public AbortException(String message) {
		super(message);
	}
}
