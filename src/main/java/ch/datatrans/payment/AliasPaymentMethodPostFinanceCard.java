package ch.datatrans.payment;

/**
 * A registered PostFinance Card.
 */
public class AliasPaymentMethodPostFinanceCard extends AliasPaymentMethod {

	private static final long serialVersionUID = 20110112L;

	private String cardDetails;

	public AliasPaymentMethodPostFinanceCard(String alias, String cardDetails) {
		super(PaymentMethodType.PFCARD, alias);
		this.cardDetails = cardDetails;
	}
}
