/*
 * Maps a friend request between two users to the "FriendRequest" table through ORMLite and to JSON
 * through Jackson. Each side is stored twice: as a foreign User row and as a separate server-id
 * column, and nothing here keeps the two in step. Two requests count as equal when both users
 * carry the same server ids.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import net.brineza.util.dao.DaoImpl;
import net.brineza.util.dao.ForeignFieldContainer;
import net.brineza.util.dao.entity.DbEntity;

@DatabaseTable(daoClass = DaoImpl.class, tableName = "FriendRequest")
public class UserFriendRequest extends DbEntity implements ForeignFieldContainer<User> {

	public static final String COL_ADDRESSEE_ID = "addressee_id";
	public static final String COL_ADDRESSEE_SERVER_ID = "addressee_server_id";
	public static final String COL_REQUESTER_ID = "requester_id";
	public static final String COL_REQUESTER_SERVER_ID = "requester_server_id";

	/**
	 * Marked uniqueCombo together with the requester, so the database holds at most one row per
	 * addressee and requester pair; foreignAutoCreate inserts an addressee that has no database id
	 * yet.
	 */
	@DatabaseField(canBeNull = false, uniqueCombo = true, columnName = COL_ADDRESSEE_ID, foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
	private User m_addressee;
	/**
	 * A primitive long, so the field reads 0 when no value has been set; it is filled only through
	 * the setter or JSON.
	 */
	@DatabaseField(canBeNull = true, columnName = COL_ADDRESSEE_SERVER_ID)
	@JsonProperty("addressee_id")
	private long m_addresseeServerId;

	/**
	 * The pattern has no time zone part, so the text carries only local date and time to the
	 * second.
	 */
	@JsonProperty("time_created")
	@DatabaseField(canBeNull = false, columnName = "time_created")
	@JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss", shape = JsonFormat.Shape.STRING)
	private Date m_timeCreated;

	@DatabaseField(canBeNull = false, uniqueCombo = true, columnName = COL_REQUESTER_ID, foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
	@JsonProperty("requester")
	private User m_requester;
	@DatabaseField(canBeNull = true, columnName = COL_REQUESTER_SERVER_ID)
	@JsonProperty("requester_id")
	private long m_requesterServerId;

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		UserFriendRequest that = (UserFriendRequest) o;

		// Users are compared by getServerId(), not by reference or database id; two null
		// addressees count as a match, and the creation time is ignored.
		if (m_addressee != null ? that.m_addressee == null || m_addressee.getServerId() != that.m_addressee.getServerId() : that.m_addressee != null) {
			return false;
		}
		if (m_requester != null ? that.m_requester == null || m_requester.getServerId() != that.m_requester.getServerId() : that.m_requester != null) {
			return false;
		}

		return true;
	}

	public User getAddressee() {
		return m_addressee;
	}

	public long getAddresseeServerId() {
		return m_addresseeServerId;
	}

	public User getRequester() {
		return m_requester;
	}

	public long getRequesterServerId() {
		return m_requesterServerId;
	}

	public Date getTimeCreated() {
		return m_timeCreated;
	}

	@Override
	public int hashCode() {
		// Uses the same server ids as equals, with a null user counting as 0; for example,
		// addressee 2 and requester 3 give 2 * 31 + 3 = 65, and folding the high 32 bits into the
		// low ones leaves 65.
		long res = (m_addressee != null ? m_addressee.getServerId() : 0) * 31 + (m_requester != null ? m_requester.getServerId() : 0);
		return (int) (res ^ (res >> 32));
	}

	public void setAddressee(User addressee) {
		m_addressee = addressee;
	}

	public void setAddresseeServerId(long addresseeServerId) {
		m_addresseeServerId = addresseeServerId;
	}

	public void setRequester(User requester) {
		m_requester = requester;
	}

	public void setRequesterServerId(long requesterServerId) {
		m_requesterServerId = requesterServerId;
	}

	public void setTimeCreated(Date timeCreated) {
		m_timeCreated = timeCreated;
	}

	/**
	 * Replaces only the addressee; m_addresseeServerId keeps its old value.
	 */
	@Override
	public void updateForeignFields(User foreignField) {
		m_addressee = foreignField;
	}
}
