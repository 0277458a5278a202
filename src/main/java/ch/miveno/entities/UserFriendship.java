/*
 * Maps one user-to-friend link to the "UserFriendship" table, where the user and friend pair is
 * unique. The friend is created automatically when the row is saved. The user is not created this
 * way, and it is normally attached through updateForeignFields, which also copies its server id.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.brineza.util.dao.DaoImpl;
import net.brineza.util.dao.ForeignFieldContainer;
import net.brineza.util.dao.entity.DbEntity;

@DatabaseTable(daoClass = DaoImpl.class, tableName = "UserFriendship")
public class UserFriendship extends DbEntity implements ForeignFieldContainer<User> {

	public static final String COL_FRIEND_ID = "friend_id";
	public static final String COL_FRIEND_SERVER_ID = "friend_server_id";
	public static final String COL_USER_ID = "user_id";
	public static final String COL_USER_SERVER_ID = "user_server_id";

	@JsonProperty("friend")
	@DatabaseField(canBeNull = false, uniqueCombo = true, columnName = COL_FRIEND_ID, foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
	private User m_friend;
	@JsonProperty("friend_id")
	@DatabaseField(canBeNull = true, columnName = COL_FRIEND_SERVER_ID)
	private long m_friendServerId;

	/**
	 * Unlike m_friend, this user is not inserted automatically, so it has to exist in the database
	 * before the friendship row is saved.
	 */
	@DatabaseField(canBeNull = false, uniqueCombo = true, columnName = COL_USER_ID, foreign = true, foreignAutoRefresh = true, foreignAutoCreate = false)
	private User m_user;
	@JsonProperty("user_id")
	@DatabaseField(canBeNull = true, columnName = COL_USER_SERVER_ID)
	private long m_userServerId;

	public User getFriend() {
		return m_friend;
	}

	public long getFriendServerId() {
		return m_friendServerId;
	}

	public User getUser() {
		return m_user;
	}

	public long getUserServerId() {
		return m_userServerId;
	}

	public void setFriend(User friend) {
		m_friend = friend;
	}

	public void setUser(User user) {
		m_user = user;
	}

	/**
	 * Also copies the server id, so the two user fields stay in step; a null argument throws a
	 * NullPointerException on the next line.
	 */
	@Override
	public void updateForeignFields(User foreignField) {
		m_user = foreignField;
		m_userServerId = m_user.getServerId();
	}
}
