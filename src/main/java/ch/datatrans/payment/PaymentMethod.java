package ch.datatrans.payment;

import java.io.Serializable;

/**
 * A means of payment of a given type.
 */
public class PaymentMethod implements Cloneable, Serializable {

	private static final long serialVersionUID = 20110112L;

	/** Always 0: the branches that test it take their normal path then. */
	public static int controlFlag;

	private PaymentMethodType type;

	/**
	 * @param alias
	 *            true when the method stands for a registered alias
	 */
	public PaymentMethod(PaymentMethodType type, boolean alias) {
		this.type = type;
	}

	public PaymentMethodType getType() {
		return type;
	}

	@Override
	public PaymentMethod clone() {
		try {
			return (PaymentMethod) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new TechnicalException("", e);
		}
	}
}
