/*
 * Models a purchase order kept in the DealOrder table and exchanged as JSON, tying a product, a
 * payment, billing and shipping addresses, a status and an order time to a user id. Payment has
 * its own table and points at a stored PaymentMean, so loading an order reaches through several
 * levels of foreign rows. A product travels either as a full nested object or only as product_id,
 * and product_id lives only in memory and JSON. requiresBirthdate and requiresPhone derive extra
 * input needs from the loaded product.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import net.brineza.util.dao.DaoImpl;
import net.brineza.util.dao.entity.ServerEntity;

@DatabaseTable(tableName = "DealOrder", daoClass = DaoImpl.class)
public class Order extends ServerEntity {

	/**
	 * One payment: an optional stored payment mean plus a required sign string fixed at
	 * construction.
	 */
	@DatabaseTable(tableName = "Payment", daoClass = DaoImpl.class)
	public static class Payment extends ServerEntity {

		private static final String COL_SIGN = "sign";
		private static final String COL_PAYMENT_MEAN_ID = "payment_mean_id";

		/**
		 * Caps automatic refresh of nested foreign objects at two levels when a payment is loaded.
		 */
		@DatabaseField(columnName = COL_PAYMENT_MEAN_ID, canBeNull = true, foreign = true, foreignAutoCreate = true,
				foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 2)
		@JsonProperty("payment_mean")
		private PaymentMean m_paymentMean;
		/**
		 * Hidden from Jackson on the field. JSON writes the sign through getSign and reads it
		 * through the constructor parameter named sign.
		 */
		@DatabaseField(columnName = COL_SIGN, canBeNull = false)
		@JsonIgnore
		private final String m_sign;

		/**
		 * No-argument constructor for ORMLite and Jackson. It sets the final sign to the empty
		 * string, so this path never puts null into the non-null column.
		 */
		public Payment() {
			this("");
		}

		public Payment(@JsonProperty("sign") String sign) {
			m_sign = sign;
		}

		@JsonIgnore
		public PaymentMean getPaymentMean() {
			return m_paymentMean;
		}

		@JsonProperty("sign")
		public String getSign() {
			return m_sign;
		}

		public void setPaymentMean(PaymentMean paymentMean) {
			m_paymentMean = paymentMean;
		}
	}

	/**
	 * Statuses are written to JSON as their lowercase value, so PAID appears as "paid", and
	 * toString returns the same text.
	 */
	public enum Status {
		PAID("paid"),

		RESERVED("reserved"),

		INVALID("invalid"),

		COMPLETED("completed");

		private Status(String status) {
			m_value = status;
		}

		@Override
		public String toString() {
			return value();
		}

		@JsonValue
		public String value() {
			return m_value;
		}

		private String m_value;
	}

	public static final String COL_BILLING_ADDRESS_ID = "billing_address_id";
	public static final String COL_PAYMENT_ID = "payment_id";
	public static final String COL_PRODUCT_ID = "product_id";
	public static final String COL_SHIPPING_ADDRESS_ID = "shipping_address_id";
	public static final String COL_STATUS = "status";
	public static final String COL_STATUS_FORMATTED = "status_formatted";
	public static final String COL_TIME_ORDERED = "time_ordered";
	public static final String COL_USER_ID = "user_id";
	public static final String COL_USE_BILLING_ADDRESS_AS_SHIPPING_ADDRESS = "use_billing_address_as_shipping_address";

	@DatabaseField(columnName = COL_BILLING_ADDRESS_ID, canBeNull = true, foreign = true, foreignAutoCreate = true,
			foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 2)
	@JsonProperty("billing_address")
	private Address m_billingAddress;
	/**
	 * Three refresh levels let the payment and its payment mean arrive populated when the order is
	 * loaded.
	 */
	@DatabaseField(columnName = COL_PAYMENT_ID, canBeNull = true, foreign = true, foreignAutoCreate = true,
			foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	@JsonProperty("payment")
	private Payment m_payment;
	/**
	 * NON_NULL omits the product key from JSON when no product is attached, leaving product_id to
	 * identify it.
	 */
	@DatabaseField(columnName = COL_PRODUCT_ID, canBeNull = true, foreign = true, foreignAutoCreate = true,
			foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	@JsonProperty("product")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private Product m_product;
	/**
	 * Not a database column: product_id exists only in memory and JSON, so it is not restored when
	 * the order is read from the table.
	 */
	@JsonProperty("product_id")
	private long m_productId;
	@DatabaseField(columnName = COL_SHIPPING_ADDRESS_ID, canBeNull = true, foreign = true, foreignAutoCreate = true,
			foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 2)
	@JsonProperty("shipping_address")
	private Address m_shippingAddress;
	@DatabaseField(columnName = COL_STATUS, canBeNull = true)
	@JsonProperty("status")
	private Status m_status;
	@DatabaseField(columnName = COL_STATUS_FORMATTED, canBeNull = true)
	@JsonProperty("status_formatted")
	private String m_statusFormatted;
	@DatabaseField(columnName = COL_TIME_ORDERED, canBeNull = true)
	@JsonProperty("time_ordered")
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
	private Date m_timeOrdered;
	/**
	 * Primitive long, so an absent JSON value leaves the user id at 0 rather than null.
	 */
	@DatabaseField(columnName = COL_USER_ID, canBeNull = true)
	@JsonProperty("user_id")
	private long m_userId;
	/**
	 * Primitive boolean, so an absent JSON value leaves it false.
	 */
	@DatabaseField(columnName = COL_USE_BILLING_ADDRESS_AS_SHIPPING_ADDRESS, canBeNull = true)
	@JsonProperty("use_billing_address_as_shipping_address")
	private boolean m_useBillingAddressAsShippingAddress;

	public Order() {
	}

	/**
	 * The getters are hidden from Jackson, so serialisation goes through the annotated fields
	 * instead.
	 */
	@JsonIgnore
	public Address getBillingAddress() {
		return m_billingAddress;
	}

	@JsonIgnore
	public Payment getPayment() {
		return m_payment;
	}

	@JsonIgnore
	public Product getProduct() {
		return m_product;
	}

	@JsonIgnore
	public long getProductId() {
		return m_productId;
	}

	@JsonIgnore
	public Address getShippingAddress() {
		return m_shippingAddress;
	}

	@JsonIgnore
	public Status getStatus() {
		return m_status;
	}

	@JsonIgnore
	public String getStatusFormatted() {
		return m_statusFormatted;
	}

	@JsonIgnore
	public Date getTimeOrdered() {
		return m_timeOrdered;
	}

	@JsonIgnore
	public long getUserId() {
		return m_userId;
	}

	@JsonIgnore
	public boolean isUseBillingAddressAsShippingAddress() {
		return m_useBillingAddressAsShippingAddress;
	}

	/**
	 * True only when a product is loaded and it declares a minimum age. A null product, as with an
	 * order sent by id alone, gives false.
	 */
	@JsonIgnore
	public boolean requiresBirthdate() {
		return m_product != null && m_product.getMinAge() != null;
	}

	/**
	 * Likewise false when there is no product. Otherwise it follows the product's phone number
	 * flag.
	 */
	@JsonIgnore
	public boolean requiresPhone() {
		return m_product != null && m_product.isRequiresPhoneNumber();
	}

	public void setBillingAddress(Address billingAddress) {
		m_billingAddress = billingAddress;
	}

	public void setPayment(Payment payment) {
		m_payment = payment;
	}

	public void setProduct(Product product) {
		m_product = product;
	}

	public void setProductId(long productId) {
		m_productId = productId;
	}

	public void setShippingAddress(Address shippingAddress) {
		m_shippingAddress = shippingAddress;
	}

	public void setStatus(Status status) {
		m_status = status;
	}

	public void setStatusFormatted(String statusFormatted) {
		m_statusFormatted = statusFormatted;
	}

	public void setTimeOrdered(Date timeOrdered) {
		m_timeOrdered = timeOrdered;
	}

	public void setUseBillingAddressAsShippingAddress(boolean useBillingAddressAsShippingAddress) {
		m_useBillingAddressAsShippingAddress = useBillingAddressAsShippingAddress;
	}

	public void setUserId(long userId) {
		m_userId = userId;
	}
}
