package ch.datatrans.payment;

/**
 * A registered credit card: its alias, masked number, expiry date and holder.
 */
public class AliasPaymentMethodCreditCard extends AliasPaymentMethod {

	private static final long serialVersionUID = 20110112L;

	private String maskedCardNumber;
	private int expiryDateYear;
	private int expiryDateMonth;
	private String cardHolder;

	/**
	 * @param expiryDateMonth
	 *            month from 1 to 12
	 */
	public AliasPaymentMethodCreditCard(PaymentMethodType type, String alias, String maskedCardNumber,
			int expiryDateYear, int expiryDateMonth, String cardHolder) {
		super(type, alias);
		this.maskedCardNumber = maskedCardNumber;
		this.expiryDateYear = expiryDateYear;
		this.expiryDateMonth = expiryDateMonth;
		this.cardHolder = cardHolder;
	}

	public int getExpiryDateYear() {
		return expiryDateYear;
	}

	public int getExpiryDateMonth() {
		return expiryDateMonth;
	}
}
