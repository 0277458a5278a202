package ch.datatrans.payment;

import java.util.Map;

/**
 * The data of one payment: merchant, reference number, currency, amount (in the currency's
 * smallest unit) and the merchant server's signature.
 */
public class Payment implements Cloneable {

	private String merchantId;
	private String referenceNumber;
	private String currency;
	private int amount;
	private String sign;
	private Map<String, String> parameters;

	/**
	 * @param parameters
	 *            further request parameters sent with the payment, may be null
	 */
	public Payment(String merchantId, String referenceNumber, String currency, int amount, String sign,
			Map<String, String> parameters) {
		this.merchantId = merchantId;
		this.referenceNumber = referenceNumber;
		this.currency = currency;
		this.amount = amount;
		this.sign = sign;
		this.parameters = parameters;
	}

	@Override
	public Payment clone() {
		try {
			return (Payment) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new TechnicalException("", e);
		}
	}

	public String getMerchantId() {
		return merchantId;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public String getCurrency() {
		return currency;
	}

	public int getAmount() {
		return amount;
	}

	public String getSign() {
		return sign;
	}

	Map<String, String> getParameters() {
		return parameters;
	}
}
