package ch.datatrans.payment;

/**
 * The states of a payment process. It ends in COMPLETED, CANCELED or ERROR.
 */
public enum PaymentProcessState {
	NOT_STARTED, STARTED, BEFORE_COMPLETION, IN_COMPLETION, COMPLETED, CANCELED, ERROR
}
