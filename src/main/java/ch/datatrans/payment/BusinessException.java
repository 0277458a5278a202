package ch.datatrans.payment;

/**
 * The payment server refused the payment, e.g. declined the card.
 */
public class BusinessException extends Exception {

	private static final long serialVersionUID = 1L;

	public BusinessException(String message, int code) {
		super(message + " (" + code + ")");
	}
}
