package ch.datatrans.payment;

/**
 * The payment methods, each with its id, its code in the payment protocol, its name and the
 * length of its card verification value (0 for none).
 */
public enum PaymentMethodType {
	VISA(1, "VIS", "Visa", 3),
	MASTERCARD(2, "ECA", "MasterCard", 3),
	DINERS(3, "DIN", "Diners Club", 3),
	AMEX(4, "AMX", "American Express", 4),
	MYONE(5, "MYO", "MyOne", 3),
	PAYPAL(6, "PAP", "PayPal", 0),
	PFCARD(7, "PFC", "PostFinance Card", 0);

	private final int id;
	private final String code;
	private final String name;
	private final int cvvLength;

	PaymentMethodType(int id, String code, String name, int cvvLength) {
		this.id = id;
		this.code = code;
		this.name = name;
		this.cvvLength = cvvLength;
	}

	public int getId() {
		return id;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the length of the card verification value, 0 if the type has none
	 */
	public int getCvvLength() {
		return cvvLength;
	}

	/**
	 * @return the type with the given code, or null if there is none
	 */
	public static PaymentMethodType fromCode(String code) {
		for (PaymentMethodType type : values()) {
			if (type.code.equals(code)) {
				return type;
			}
		}
		return null;
	}
}
