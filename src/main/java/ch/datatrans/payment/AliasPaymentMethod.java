package ch.datatrans.payment;

/**
 * A payment method registered at the payment server, known by its alias.
 */
public class AliasPaymentMethod extends PaymentMethod {

	private static final long serialVersionUID = 20110112L;

	private String alias;

	public AliasPaymentMethod(PaymentMethodType type, String alias) {
		super(type, true);
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}
}
