/*
 * Maps one user's settings to the "UserSettings" table. The unique user server id column allows at
 * most one row per user. It holds the contest and newsletter flags, optional billing and shipping
 * addresses, and a flag for reusing the billing address as the shipping address. JSON names come
 * from the annotated fields, and the getters are marked @JsonIgnore so Jackson does not add
 * another property for each getter.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.brineza.util.dao.DaoImpl;
import net.brineza.util.dao.entity.DbEntity;

@DatabaseTable(daoClass = DaoImpl.class, tableName = "UserSettings")
public class UserSettings extends DbEntity {

	public static final String COL_CONTEST_ANSWERED = "contest_answered";
	public static final String COL_NEWSLETTER = "newsletter";
	public static final String COL_SHIPPING_ADDRESS_ID = "shipping_address_id";
	public static final String COL_BILLING_ADDRESS_ID = "billing_address_id";
	public static final String COL_USE_BILLING_ADDRESS_AS_SHIPPING_ADDRESS = "use_billing_address_as_shipping_address";
	public static final String COL_USER_SERVER_ID = "user_server_id";

	/**
	 * Excluded from JSON, so a deserialised instance has 0 here until setUserServerId is called;
	 * the unique constraint rejects a second row for the same user.
	 */
	@JsonIgnore
	@DatabaseField(canBeNull = false, unique = true, columnName = COL_USER_SERVER_ID)
	private long m_userServerId;

	@JsonProperty("contest_answered")
	@DatabaseField(canBeNull = false, columnName = COL_CONTEST_ANSWERED)
	private boolean m_contestAnswered;
	@JsonProperty("newsletter")
	@DatabaseField(canBeNull = false, columnName = COL_NEWSLETTER)
	private boolean m_newsletter;

	/**
	 * Either address may be null; maxForeignAutoRefreshLevel = 2 caps how deep ORMLite follows
	 * foreign fields inside the loaded Address, and an Address without a database id is inserted
	 * on save.
	 */
	@JsonProperty("shipping_address")
	@DatabaseField(canBeNull = true, maxForeignAutoRefreshLevel = 2, columnName = COL_SHIPPING_ADDRESS_ID, foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
	private Address m_shippingAddress;
	@JsonProperty("billing_address")
	@DatabaseField(canBeNull = true, maxForeignAutoRefreshLevel = 2, columnName = COL_BILLING_ADDRESS_ID, foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
	private Address m_billingAddress;
	/**
	 * Only a stored flag; the getters here return the two addresses as they are, whatever this
	 * flag says.
	 */
	@JsonProperty("use_billing_address_as_shipping_address")
	@DatabaseField(canBeNull = false, columnName = COL_USE_BILLING_ADDRESS_AS_SHIPPING_ADDRESS)
	private boolean m_useBillingAddressAsShippingAddress;

	@JsonIgnore
	public Address getBillingAddress() {
		return m_billingAddress;
	}

	@JsonIgnore
	public Address getShippingAddress() {
		return m_shippingAddress;
	}

	@JsonIgnore
	public long getUserServerId() {
		return m_userServerId;
	}

	@JsonIgnore
	public boolean isContestAnswered() {
		return m_contestAnswered;
	}

	@JsonIgnore
	public boolean isNewsletter() {
		return m_newsletter;
	}

	@JsonIgnore
	public boolean isUseBillingAddressAsShippingAddress() {
		return m_useBillingAddressAsShippingAddress;
	}

	public void setBillingAddress(Address billingAddress) {
		m_billingAddress = billingAddress;
	}

	public void setContestAnswered(boolean contestAnswered) {
		m_contestAnswered = contestAnswered;
	}

	public void setNewsletter(boolean newsletter) {
		m_newsletter = newsletter;
	}

	public void setShippingAddress(Address shippingAddress) {
		m_shippingAddress = shippingAddress;
	}

	public void setUseBillingAddressAsShippingAddress(boolean useBillingAddressAsShippingAddress) {
		m_useBillingAddressAsShippingAddress = useBillingAddressAsShippingAddress;
	}

	public void setUserServerId(long userServerId) {
		m_userServerId = userServerId;
	}

	/**
	 * Includes m_dbId from DbEntity and prints both addresses through their own toString; the
	 * contest and newsletter flags are not part of the output.
	 */
	@Override
	public String toString() {
		return "UserSettings{" +
				"m_dbId=" + m_dbId +
				", m_userServerId=" + m_userServerId +
				", m_billingAddress=" + m_billingAddress +
				", m_shippingAddress=" + m_shippingAddress +
				", m_useBillingAddressAsShippingAddress=" + m_useBillingAddressAsShippingAddress +
				'}';
	}
}
