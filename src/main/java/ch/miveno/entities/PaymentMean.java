/*
 * Describes a saved card-style payment method, stored as an ORMLite row and exchanged as JSON,
 * with an alias, a holder, trailing card digits, an optional expiry date and a card type. Type
 * maps JSON strings to constants, and getType substitutes UNKNOWN for a missing value.
 * EXPIRY_DATE_FORMAT offers a month/year rendering of the expiry date fixed to GMT.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.brineza.util.dao.DaoImpl;
import net.brineza.util.dao.entity.ServerEntity;

@DatabaseTable(tableName = "PaymentMean", daoClass = DaoImpl.class)
public class PaymentMean extends ServerEntity {

	public enum Type {
		VISA("visa"),
		MASTERCARD("mastercard"),
		UNKNOWN("");

		private Type(String type) {
			m_value = type;
		}

		/**
		 * Serialises VISA as "visa" and MASTERCARD as "mastercard".
		 */
		@JsonValue
		public String value() {
			return m_value;
		}

		private final String m_value;
	}

	public static final String COL_ALIAS = "alias";
	public static final String COL_CARD_NUMBER_SUFFIX = "card_number_suffix";
	public static final String COL_EXPIRY_DATE = "expiry_date";
	public static final String COL_HOLDER = "holder";
	public static final String COL_TYPE = "type";

	/**
	 * Shared static formatter, which the static block fixes to GMT so its output does not follow
	 * the device zone. Without that, a date read from JSON as midnight UTC on the first of a month
	 * would format as the previous month in a zone west of GMT.
	 */
	public static final SimpleDateFormat EXPIRY_DATE_FORMAT = new SimpleDateFormat("MM/yy");

	static {
		EXPIRY_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	@DatabaseField(columnName = COL_ALIAS, canBeNull = false)
	@JsonProperty("alias")
	private String m_alias;
	@DatabaseField(columnName = COL_CARD_NUMBER_SUFFIX, canBeNull = false)
	@JsonProperty("card_number_suffix")
	private String m_cardNumberSuffix;
	/**
	 * JSON carries only the day, which Jackson parses in its configured zone.
	 */
	@DatabaseField(columnName = COL_EXPIRY_DATE, canBeNull = true)
	@JsonProperty("expiry_date")
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
	private Date m_expiryDate;
	@DatabaseField(columnName = COL_HOLDER, canBeNull = false)
	@JsonProperty("holder")
	private String m_holder;
	@DatabaseField(columnName = COL_TYPE, canBeNull = false)
	@JsonProperty("type")
	private Type m_type;

	public PaymentMean() {
	}

	@JsonIgnore
	public String getAlias() {
		return m_alias;
	}

	@JsonIgnore
	public String getCardNumberSuffix() {
		return m_cardNumberSuffix;
	}

	@JsonIgnore
	public Date getExpiryDate() {
		return m_expiryDate;
	}

	@JsonIgnore
	public String getHolder() {
		return m_holder;
	}

	@JsonIgnore
	public Type getType() {
		// Stores UNKNOWN the first time a missing type is read, so callers never get null. A later
		// save then writes UNKNOWN rather than null into the non-null column.
		if (m_type == null) {
			m_type = Type.UNKNOWN;
		}

		return m_type;
	}

	public void setAlias(String alias) {
		m_alias = alias;
	}

	public void setCardNumberSuffix(String cardNumberSuffix) {
		m_cardNumberSuffix = cardNumberSuffix;
	}

	public void setExpiryDate(Date expiryDate) {
		m_expiryDate = expiryDate;
	}

	public void setHolder(String holder) {
		m_holder = holder;
	}

	public void setType(Type type) {
		m_type = type;
	}
}
