package ch.datatrans.payment;

/**
 * The payment server's answer to a status query.
 */
final class PaymentResponse {

	private String alias;
	private String cardDetails;

	PaymentResponse(String alias, String cardDetails) {
		this.alias = alias;
		this.cardDetails = cardDetails;
	}

	String getAlias() {
		return alias;
	}

	String getCardDetails() {
		return cardDetails;
	}
}
