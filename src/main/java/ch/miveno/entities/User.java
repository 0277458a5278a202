/*
 * Maps a user to the "User" table and to JSON, with profile text, counters, contact data, an image
 * and a settings row. Received friend requests, sent friend requests and friendships are lazy
 * foreign collections that point back to this user through m_addressee, m_requester and m_user.
 * setServerId and setSettings both copy the user's server id into the settings, so the link holds
 * whichever is called first. Some values flow in one direction only: the password is written to
 * JSON but never read from it or stored, while image and push channel are read from JSON but not
 * written.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;
import java.util.Collection;

import net.brineza.util.dao.DaoImpl;
import net.brineza.util.dao.ForeignCollectionHolder;
import net.brineza.util.dao.entity.DbEntity;
import net.brineza.util.dao.entity.ServerEntity;

@DatabaseTable(daoClass = DaoImpl.class, tableName = "User")
public class User extends ServerEntity implements ForeignCollectionHolder
{
  public static final String COL_COMMON_FRIENDS_COUNT = "common_friends_count";
  public static final String COL_EMAIL = "email";
  public static final String COL_FIRST_NAME = "first_name";
  public static final String COL_IMAGE = "image_id";
  public static final String COL_IS_FB_CONNECTED = "is_fb_connected";
  public static final String COL_LAST_NAME = "last_name";
  public static final String COL_PHONE = "phone";
  public static final String COL_PUSH_NOTIFICATION_CHANNEL = "push_notification_channel";
  public static final String COL_SETTINGS_ID = "settings_id";
  public static final String COL_STATUS_MESSAGE = "status_message";
  public static final String COL_TRADES_COUNT = "trades_count";
  public static final String COL_USER_NAME = "user_name";
  /**
   * JSON names differ from column names, for example number_of_common_friends against
   * common_friends_count.
   */
  @JsonProperty("number_of_common_friends")
  @DatabaseField(columnName = COL_COMMON_FRIENDS_COUNT, canBeNull = false)
  private int m_commonFriendsCount;
  @JsonProperty("email")
  @DatabaseField(columnName = COL_EMAIL, canBeNull = true)
  private String m_email;
  @JsonProperty("facebook_connect")
  @DatabaseField(columnName = COL_IS_FB_CONNECTED, canBeNull = true)
  private boolean m_fbConnected;
  @JsonProperty("first_name")
  @DatabaseField(columnName = COL_FIRST_NAME, canBeNull = true)
  private String m_firstName;
  /**
   * Requests in which this user is the addressee; m_sentFriendRequests holds those in which the
   * user is the requester.
   */
  @JsonIgnore
  @ForeignCollectionField(foreignFieldName = "m_addressee")
  private Collection<UserFriendRequest> m_friendRequests;
  @ForeignCollectionField(foreignFieldName = "m_user")
  @JsonIgnore
  private Collection<UserFriendship> m_friends;
  @JsonProperty("last_name")
  @DatabaseField(columnName = COL_LAST_NAME, canBeNull = true)
  private String m_lastName;
  /**
   * Indexed, so lookups by username avoid a full scan.
   */
  @JsonProperty("username")
  @DatabaseField(columnName = COL_USER_NAME, canBeNull = true, index = true)
  private String m_name;
  @JsonIgnore
  private transient String m_password;
  @JsonProperty("phone")
  @DatabaseField(columnName = COL_PHONE, canBeNull = true)
  private String m_phone;
  @JsonIgnore
  @DatabaseField(columnName = COL_PUSH_NOTIFICATION_CHANNEL, canBeNull = true)
  private String m_pushNotificationChannel;
  @JsonIgnore
  @ForeignCollectionField(foreignFieldName = "m_requester")
  private Collection<UserFriendRequest> m_sentFriendRequests;
  /**
   * Auto-refresh and auto-create on save, with maxForeignAutoRefreshLevel capping how many levels
   * of nested foreign refresh a settings load triggers at 3.
   */
  @JsonIgnore
  @DatabaseField(columnName = COL_SETTINGS_ID, canBeNull = true, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
  private UserSettings m_settings;
  @JsonProperty("status_message")
  @DatabaseField(columnName = COL_STATUS_MESSAGE, canBeNull = true)
  private String m_statusMessage;
  @JsonProperty("number_of_trades")
  @DatabaseField(columnName = COL_TRADES_COUNT, canBeNull = false)
  private int m_tradesCount;
  /**
   * Read from JSON through setImage under "image" but left out of output; never null once setImage
   * has run.
   */
  @JsonIgnore
  @DatabaseField(columnName = COL_IMAGE, canBeNull = true, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
  private Image m_image = Image.EMPTY;

  /**
   * Does nothing without settings; otherwise stamps the settings with whatever getServerId returns
   * at that moment.
   */
  private void updateSettingsUserId()
  {
    if (m_settings != null)
    {
      m_settings.setUserServerId(getServerId());
    }
  }

  @JsonIgnore
  public int getCommonFriendsCount()
  {
    return m_commonFriendsCount;
  }

  @JsonIgnore
  public String getEmail()
  {
    return m_email;
  }

  @JsonIgnore
  public String getFirstName()
  {
    return m_firstName;
  }

  @JsonIgnore
  @Override
  public Collection<? extends Collection<? extends DbEntity>> getForeignCollections()
  {
    // Only received requests and friendships are listed; m_sentFriendRequests is left out.
    return Arrays.asList(m_friendRequests, m_friends);
  }

  @JsonIgnore
  public Collection<UserFriendRequest> getFriendRequests()
  {
    return m_friendRequests;
  }

  @JsonIgnore
  public Collection<UserFriendship> getFriends()
  {
    return m_friends;
  }

  @JsonIgnore
  public Image getImage()
  {
    return m_image;
  }

  @JsonIgnore
  public String getLastName()
  {
    return m_lastName;
  }

  @JsonIgnore
  public String getName()
  {
    return m_name;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @JsonProperty("password")
  public String getPassword()
  {
    return m_password;
  }

  @JsonIgnore
  public String getPhone()
  {
    return m_phone;
  }

  @JsonIgnore
  public String getPushNotificationChannel()
  {
    return m_pushNotificationChannel;
  }

  @JsonIgnore
  public Collection<UserFriendRequest> getSentFriendRequests()
  {
    return m_sentFriendRequests;
  }

  @JsonIgnore
  public UserSettings getSettings()
  {
    return m_settings;
  }

  @JsonIgnore
  public String getStatusMessage()
  {
    return m_statusMessage;
  }

  @JsonIgnore
  public int getTradesCount()
  {
    return m_tradesCount;
  }

  @JsonIgnore
  public boolean isFbConnected()
  {
    return m_fbConnected;
  }

  public void setCommonFriendsCount(int commonFriendsCount)
  {
    m_commonFriendsCount = commonFriendsCount;
  }

  public void setEmail(String email)
  {
    m_email = email;
  }

  public void setFbConnected(boolean fb)
  {
    m_fbConnected = fb;
  }

  public void setFirstName(String firstName)
  {
    m_firstName = firstName;
  }

  public void setFriendRequests(Collection<UserFriendRequest> friendRequests)
  {
    m_friendRequests = friendRequests;
  }

  public void setFriends(Collection<UserFriendship> friends)
  {
    m_friends = friends;
  }

  @JsonProperty("image")
  public void setImage(Image image)
  {
    // null falls back to Image.EMPTY, as Product.setImage does.
    m_image = image == null ? Image.EMPTY : image;
  }

  public void setLastName(String lastName)
  {
    m_lastName = lastName;
  }

  public void setName(String name)
  {
    m_name = name;
  }

  @JsonIgnore
  public void setPassword(String password)
  {
    m_password = password;
  }

  public void setPhone(String phoneNumber)
  {
    m_phone = phoneNumber;
  }

  @JsonProperty("push_notification_channel")
  public void setPushNotificationChannel(String pushNotificationChannel)
  {
    m_pushNotificationChannel = pushNotificationChannel;
  }

  public void setSentFriendRequests(Collection<UserFriendRequest> sentFriendRequests)
  {
    m_sentFriendRequests = sentFriendRequests;
  }

  @Override
  public void setServerId(long serverId)
  {
    // The base class must store the id first so that updateSettingsUserId reads the new value.
    super.setServerId(serverId);
    updateSettingsUserId();
  }

  @JsonProperty("settings")
  public void setSettings(UserSettings settings)
  {
    // Assigned before propagating. If the server id is not known yet, a later setServerId call
    // stamps the settings again.
    m_settings = settings;
    updateSettingsUserId();
  }

  public void setStatusMessage(String statusMessage)
  {
    m_statusMessage = statusMessage;
  }

  public void setTradesCount(int tradesCount)
  {
    m_tradesCount = tradesCount;
  }

  @Override
  public String toString()
  {
    // Leaves out the password, the counters, the flags and the collections.
    return "User{" +
      "m_settings=" + m_settings +
      ", m_name='" + m_name + '\'' +
      ", m_firstName='" + m_firstName + '\'' +
      ", m_lastName='" + m_lastName + '\'' +
      ", m_image='" + m_image + '\'' +
      ", m_email='" + m_email + '\'' +
      ", m_phone='" + m_phone + '\'' +
      ", m_pushNotificationChannel='" + m_pushNotificationChannel + '\'' +
      ", m_statusMessage='" + m_statusMessage + '\'' +
      '}';
  }
}
