package ch.datatrans.payment;

class TypeOrdinalMap {
	// maps the ordinal of each credit card type to its case number
	static final int[] typeIndex = new int[PaymentMethodType.values().length];
	static {
		try {
			typeIndex[PaymentMethodType.VISA.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
			// constant not present
		}
		try {
			typeIndex[PaymentMethodType.MASTERCARD.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
			// constant not present
		}
		try {
			typeIndex[PaymentMethodType.DINERS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
			// constant not present
		}
		try {
			typeIndex[PaymentMethodType.AMEX.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
			// constant not present
		}
		try {
			typeIndex[PaymentMethodType.MYONE.ordinal()] = 5;
		} catch (NoSuchFieldError e) {
			// constant not present
		}

	}

}
