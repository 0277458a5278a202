package ch.datatrans.payment;

public class PaymentOptions {
	/**
	 * Forbids direct instantiation by the client.
	 */
	protected PaymentOptions() {
	}

	/**
	 * @return if payments are settled automatically. Default is false.
	 */
	public boolean isAutoSettlement() {
		return autoSettlement;
	}

	/**
	 * @return true if only the credit card is validated. Default is false.
	 */
	public boolean isCCValidationOnly() {
		return ccValidationOnly;
	}

	/**
	 * @return if shipping details should be returned. Default is true.
	 */
	public boolean isDisplayShippingDetails() {
		return displayShippingDetails;
	}

	/**
	 * @return if a recurring payment should be made. Default is false.
	 */
	public boolean isRecurringPayment() {
		return recurringPayment;
	}

	/**
	 * Sets the flag, whether payments are settled automatically or not.
	 */
	public void setAutoSettlement(final boolean autoSettlement) {
		this.autoSettlement = autoSettlement;
	}

	/**
	 * Defines, if only the credit card is validated.
	 */
	public void setCCValidationOnly(final boolean ccValidationOnly) {
		this.ccValidationOnly = ccValidationOnly;
	}

	/**
	 * Sets the flag, whether shipping details should be returned.
	 */
	public void setDisplayShippingDetails(final boolean displayShippingDetails) {
		this.displayShippingDetails = displayShippingDetails;
	}

	/**
	 * Sets the flag for a recurring payment.
	 */
	public void setRecurringPayment(final boolean recurringPayment) {
		this.recurringPayment = recurringPayment;
	}

	private boolean ccValidationOnly = false;

	private boolean autoSettlement = false;

	private boolean registerAlias = true;

	private boolean displayShippingDetails = true;

	private boolean recurringPayment = false;
}
