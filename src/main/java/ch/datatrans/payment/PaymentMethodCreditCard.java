package ch.datatrans.payment;

public final class PaymentMethodCreditCard extends PaymentMethod {

	/**
	 * Creates a credit card payment method.
	 * 
	 * @param type
	 *            can be PaymentMethodType.VISA, PaymentMethodType.MASTERCARD, PaymentMethodType.AMEX,
	 *            PaymentMethodType.DINERS, PaymentMethodType.MYONE
	 * @param cardNumber
	 *            cardNumber string representation
	 * @param expiryDateYear
	 *            e.g. 2011
	 * @param expiryDateMonth
	 *            month from 1 to 12
	 * @param cvv
	 *            card verification value, may be null if the type needs none
	 * @throws IllegalArgumentException
	 */
	public PaymentMethodCreditCard(final PaymentMethodType type,
			final String cardNumber, final int expiryDateYear,
			final int expiryDateMonth, final Integer cvv, final String cardHolder)
			throws IllegalArgumentException {
		this(type, cardNumber, expiryDateYear, expiryDateMonth, cvv, cardHolder, true);
	}

	/**
	 * Creates a credit card payment method.
	 * 
	 * @param type
	 *            can be PaymentMethodType.VISA, PaymentMethodType.MASTERCARD, PaymentMethodType.AMEX,
	 *            PaymentMethodType.DINERS, PaymentMethodType.MYONE
	 * @param cardNumber
	 *            cardNumber string representation
	 * @param expiryDateYear
	 *            e.g. 2011
	 * @param expiryDateMonth
	 *            month from 1 to 12
	 * @param cvv
	 *            card verification value, may be null if the type needs none
	 * @param cardHolder
	 *            name of the card holder
	 * @param validate
	 *            boolean value to specify whether to check type and cvv
	 * @throws IllegalArgumentException
	 */
	private PaymentMethodCreditCard(final PaymentMethodType type,
			final String cardNumber, final int expiryDateYear,
			final int expiryDateMonth, final Integer cvv, final String cardHolder, final boolean validate)
			throws IllegalArgumentException {
		super(type, false);
		if (validate) {
			switch (type) {
			case VISA:
			case AMEX:
			case MASTERCARD:
			case DINERS:
			case MYONE:
				if (PaymentMethod.controlFlag == 0) {
					break;
				}
				// falls through
			default:
				throw new IllegalArgumentException(
						PaymentMethodCreditCard.messages[4] + type.getName());
			}
		}
		if (validate) {
			final int cvvLength = type.getCvvLength();
			if (cvvLength > 0 && cvv == null) {
				throw new IllegalArgumentException(messages[2]);
			}
		}
		if (cardNumber == null) {
			throw new IllegalArgumentException(messages[1]);
		}
		if (expiryDateMonth <= 0 || expiryDateMonth > 12) {
			throw new IllegalArgumentException(messages[3]);
		}
		if (expiryDateYear <= 0) {
			throw new IllegalArgumentException(messages[5]);
		}
		this.cardNumber = cardNumber;
		this.expiryDateYear = expiryDateYear;
		this.expiryDateMonth = expiryDateMonth;
		this.cvv = cvv;
		this.cardHolder = cardHolder;
	}

	/**
	 * Clones PaymentMethodCreditCard.
	 */
	@Override
	public PaymentMethodCreditCard clone() {
		return (PaymentMethodCreditCard) super.clone();
	}

	public AliasPaymentMethod createAlias(final AliasParams aliasParams) {
		return new AliasPaymentMethodCreditCard(getType(), aliasParams.getAlias(), aliasParams.getMaskedCardNumber(), this.expiryDateYear, this.expiryDateMonth, this.cardHolder);
	}

	/**
	 * Returns the CVV object or null if the value is undefined.
	 * 
	 * @return Integer object for the CVV
	 */
	public Integer getCVV() {
		return cvv;
	}

	/**
	 * Returns the card holders name or null if the value is undefined.
	 * 
	 * @return String for the card holders name.
	 */
	public String getCardHolder() {
		return cardHolder;
	}

	/**
	 * Returns the credit card number.
	 * 
	 * @return cardNumber as string
	 */
	public String getCardNumber() {
		return cardNumber;
	}

	/**
	 * Returns the expiration month of the credit card.
	 * 
	 * @return expiryDateMonth as int
	 */
	public int getExpiryDateMonth() {
		return expiryDateMonth;
	}

	/**
	 * Returns the expiration year of the credit card.
	 * 
	 * @return expiryDateYear as int
	 */
	public int getExpiryDateYear() {
		return expiryDateYear;
	}

	/**
	 * Returns the CVV as a string.
	 * 
	 * @return CVV in a string representation, or null if the type has no CVV length
	 */
	public String getStringCVV() {
		final int length = getType().getCvvLength();
		if (length > 0) {
			return String.format(String.format(messages[0], length), cvv);
		} else {
			return null;
		}
	}

	// reverses the XOR masking of the string constants
	private static String decode(final String masked) {
		final char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			final int mask;
			switch (i % 5) {
			case 0:
				mask = 5;
				break;
			case 1:
				mask = 4;
				break;
			case 2:
				mask = 15;
				break;
			case 3:
				mask = 119;
				break;
			default:
				mask = 13;
				break;
			}
			chars[i] = (char) (mask ^ chars[i]);
		}
		return new String(chars).intern();
	}

	private String cardNumber;

	/*
	 * calendarYear e.g. 2002
	 */
	private int expiryDateYear;

	/*
	 * calendarMonth from 1 to 12 (January is 1)
	 */
	private int expiryDateMonth;

	/*
	 * cardVerificationCode e.g. 123
	 */
	private Integer cvv;

	private String cardHolder;

	private static final long serialVersionUID = 20110112L;
	
	private static final String[] messages = {
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode("") };
}
