/*
 * Stores a user-facing notification both as an ORMLite row and as JSON, with a typed message code,
 * text, an optional image, a creation time, and seen and consumed flags. MessageCode turns the
 * numeric codes used in JSON into enum constants through a lookup map that is filled as each
 * constant is built. The getters are hidden from Jackson, so JSON reads and writes the annotated
 * fields directly. The setters serve application code and, for the image, Jackson as well.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.JsonValue;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.brineza.util.dao.DaoImpl;
import net.brineza.util.dao.entity.ServerEntity;

@DatabaseTable(tableName = "Notification", daoClass = DaoImpl.class)
public class Notification extends ServerEntity {

	public enum MessageCode {
		GENERAL(1),

		NEW_TRADE_OFFER(11),
		TRADE_ACCEPTED(12),
		TRADE_DECLINED(13),

        STICKER_SENT(14),

		NEW_FRIEND_REQUEST(21),
		FRIEND_REQUEST_ACCEPTED(22),

		NEW_CREDIT_AVAILABLE(31),

		INVALID(-1);

		/**
		 * Looks the number up in s_codeMap, so 12 yields TRADE_ACCEPTED. Any unregistered value,
		 * such as 99, yields INVALID rather than null.
		 */
		@JsonCreator
		public static MessageCode fromValue(int value) {
			final MessageCode status = s_codeMap.get(value);
			return status == null ? INVALID : status;
		}

		/**
		 * Registering in the constructor fills s_codeMap with every constant, including INVALID
		 * under -1, as soon as the enum class initialises.
		 */
		private MessageCode(int type) {
			m_type = type;
			s_codeMap.put(type, this);
		}

		/**
		 * Serialises a code as its bare number, so TRADE_ACCEPTED is written as 12.
		 */
		@JsonValue
		public int getType() {
			return m_type;
		}

		public boolean isValid() {
			return this != INVALID;
		}

		@Override
		public String toString() {
			return "Type #" + getType();
		}

		private int m_type;
	}

	public static final String COL_CODE = "code";
	public static final String COL_IS_CONSUMED = "is_consumed";
	public static final String COL_IS_SEEN = "is_seen";
	public static final String COL_TEXT = "text";
	public static final String COL_TIME_CREATED = "time_created";
	private static final String COL_IMAGE = "image_id";

	/**
	 * The map sits in the enclosing class because Java forbids an enum constructor from using the
	 * enum's own non-constant static fields.
	 */
	private static Map<Integer, MessageCode> s_codeMap = new HashMap<Integer, MessageCode>();

	/**
	 * ORMLite persists the enum by constant name by default, so the table holds names while JSON
	 * carries the numbers.
	 */
	@DatabaseField(columnName = COL_CODE, canBeNull = false)
	@JsonProperty("code")
	private MessageCode m_code;
	@DatabaseField(columnName = COL_IS_CONSUMED, canBeNull = false)
	@JsonProperty("consumed")
	private boolean m_consumed;
	/**
	 * The field starts as Image.EMPTY, and setImage keeps it non-null when JSON supplies null.
	 */
	@DatabaseField(columnName = COL_IMAGE, canBeNull = true, foreign = true, foreignAutoCreate = true,
			foreignAutoRefresh = true)
	@JsonProperty("image")
	private Image m_image = Image.EMPTY;
	@DatabaseField(columnName = COL_IS_SEEN, canBeNull = false)
	@JsonProperty("seen")
	private boolean m_seen;
	@DatabaseField(columnName = COL_TEXT, canBeNull = true)
	@JsonProperty("text")
	private String m_text;
	/**
	 * Indexed column. The JSON pattern carries no zone, so Jackson applies its configured time
	 * zone when reading and writing it.
	 */
	@DatabaseField(columnName = COL_TIME_CREATED, canBeNull = true, index = true)
	@JsonProperty("time_created")
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
	private Date m_timeCreated;

	public Notification() {
	}

	@JsonIgnore
	public MessageCode getCode() {
		return m_code;
	}

	@JsonIgnore
	public Image getImage() {
		return m_image;
	}

	@JsonIgnore
	public String getText() {
		return m_text;
	}

	@JsonIgnore
	public Date getTimeCreated() {
		return m_timeCreated;
	}

	@JsonIgnore
	public boolean isConsumed() {
		return m_consumed;
	}

	@JsonIgnore
	public boolean isSeen() {
		return m_seen;
	}

	public void setCode(MessageCode code) {
		m_code = code;
	}

	public void setConsumed(boolean consumed) {
		m_consumed = consumed;
	}

	@JsonSetter("image")
	public void setImage(Image image) {
		m_image = image != null ? image : Image.EMPTY;
	}

	public void setSeen(boolean seen) {
		m_seen = seen;
	}

	public void setText(String text) {
		m_text = text;
	}

	public void setTimeCreated(Date timeCreated) {
		m_timeCreated = timeCreated;
	}
}
