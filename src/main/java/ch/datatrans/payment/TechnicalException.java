package ch.datatrans.payment;

/**
 * The payment failed for a technical reason.
 */
public class TechnicalException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TechnicalException(String message, Throwable cause) {
		super(message, cause);
	}
}
