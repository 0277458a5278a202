/*
 * Pairs an alias with its masked card number, both set in the constructor;
 * PaymentMethodCreditCard.createAlias reads both to build an alias payment method.
 */
package ch.datatrans.payment;

final class AliasParams {

	AliasParams(String alias, String maskedCardNumber) {
		this.alias = alias;
		this.maskedCardNumber = maskedCardNumber;
	}

	String getAlias() {
		return alias;
	}

	String getMaskedCardNumber() {
		return maskedCardNumber;
	}

	private String alias;

	private String maskedCardNumber;

}
