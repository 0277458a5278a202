/*
 * Maps a trade between two users to the "Trade" table and to JSON. It holds the sender, the
 * receiver, a state, the last update time and the cards involved. The cards are Trade.Card rows in
 * "TradeCard", each pointing back to its trade. getFromUserCards and getToUserCards return lazy
 * views made by UserCondition, which walks m_tradeCards and keeps only the cards owned by one
 * user.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import net.brineza.util.FilteringIterator;
import net.brineza.util.IteratorCollection;
import net.brineza.util.dao.DaoImpl;
import net.brineza.util.dao.ForeignCollectionHolder;
import net.brineza.util.dao.ForeignFieldContainer;
import net.brineza.util.dao.entity.DbEntity;
import net.brineza.util.dao.entity.ServerEntity;

@DatabaseTable(daoClass = DaoImpl.class, tableName = "Trade")
public class Trade extends ServerEntity implements ForeignCollectionHolder
{
  public final static String COL_FROM_USER_ID = "from_user_id";
  public final static String COL_STATE = "state";
  public final static String COL_TIME_UPDATED = "time_updated";
  public final static String COL_TO_USER_ID = "to_user_id";
  /**
   * Both users are refreshed on read and created on save if they have no row yet.
   */
  @JsonProperty("from_user")
  @DatabaseField(columnName = COL_FROM_USER_ID, canBeNull = false, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
  private User m_fromUser;
  /**
   * ENUM_INTEGER stores the constant's ordinal, so reordering or inserting State constants changes
   * the meaning of rows already stored.
   */
  @JsonProperty("state")
  @DatabaseField(columnName = COL_STATE, canBeNull = false, dataType = DataType.ENUM_INTEGER, index = true)
  private State m_state;
  /**
   * The pattern carries no zone, so the text is read and written in the time zone Jackson is
   * configured with.
   */
  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
  @JsonProperty("time_updated")
  @DatabaseField(columnName = COL_TIME_UPDATED, canBeNull = false)
  private Date m_timeUpdated;
  @JsonProperty("to_user")
  @DatabaseField(columnName = COL_TO_USER_ID, canBeNull = false, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
  private User m_toUser;
  /**
   * Unlike most collections here, this one is read from and written to JSON under "trade_cards".
   */
  @JsonProperty("trade_cards")
  @ForeignCollectionField(foreignFieldName = "m_trade")
  private Collection<Card> m_tradeCards;

  @Override
  public Collection<? extends Collection<? extends DbEntity>> getForeignCollections()
  {
    return Arrays.asList(m_tradeCards);
  }

  @JsonIgnore
  public User getFromUser()
  {
    return m_fromUser;
  }

  @JsonIgnore
  public Collection<Card> getFromUserCards()
  {
    // Each call builds a new view over a fresh iterator. m_fromUser and m_tradeCards must both be
    // set, or construction fails.
    return new IteratorCollection<Card>(new UserCondition(m_fromUser.getServerId()));
  }

  @JsonIgnore
  public User getOtherUser(long userServerId)
  {
    // Only the receiver's id is checked. For example, with from user 5 and to user 9, passing 9
    // gives user 5, while 5 or an unrelated 7 gives user 9.
    return m_toUser.getServerId() == userServerId ? m_fromUser : m_toUser;
  }

  @JsonIgnore
  public State getState()
  {
    return m_state;
  }

  @JsonIgnore
  public Date getTimeUpdated()
  {
    return m_timeUpdated;
  }

  @JsonIgnore
  public User getToUser()
  {
    return m_toUser;
  }

  @JsonIgnore
  public Collection<Card> getToUserCards()
  {
    // Works like getFromUserCards, but filters on the receiver's server id.
    return new IteratorCollection<Card>(new UserCondition(m_toUser.getServerId()));
  }

  @JsonIgnore
  public Collection<Card> getTradeCards()
  {
    return m_tradeCards;
  }

  public void setFromUser(User fromUser)
  {
    m_fromUser = fromUser;
  }

  public void setState(State state)
  {
    m_state = state;
  }

  public void setTimeUpdated(Date timeUpdated)
  {
    m_timeUpdated = timeUpdated;
  }

  public void setToUser(User toUser)
  {
    m_toUser = toUser;
  }

  public void setTradeCards(Collection<Card> tradeCards)
  {
    m_tradeCards = tradeCards;
  }

  public static enum State
  {
    SUGGESTED("suggested"),
    SENT("sent"),
    ACCEPTED("accepted"),
    DECLINED("declined"),
    CANCELLED("cancelled"),
    REJECTED("rejected");

    private final String m_id;

    private State(String id)
    {
      m_id = id;
    }

    @Override
    public String toString()
    {
      return m_id;
    }

    @JsonValue
    public String value()
    {
      return m_id;
    }
  }

  @DatabaseTable(daoClass = DaoImpl.class, tableName = "TradeCard")
  public static class Card extends ch.miveno.entities.Card implements ForeignFieldContainer<Trade>
  {
    /**
     * Joined in a uniqueCombo with any other uniqueCombo columns declared on the base Card.
     */
    private static final String COL_TRADE_ID = "trade_id";
    @JsonIgnore
    @DatabaseField(columnName = COL_TRADE_ID, canBeNull = false, foreign = true, foreignAutoCreate = false, foreignAutoRefresh = true, uniqueCombo = true)
    private Trade m_trade;
    /**
     * Bound from JSON only; it has no column, and the stored link is m_trade.
     */
    @JsonProperty("trade_id")
    private transient long m_tradeId;

    @JsonIgnore
    public Trade getTrade()
    {
      return m_trade;
    }

    public void setTrade(Trade trade)
    {
      m_trade = trade;
    }

    @Override
    public void updateForeignFields(Trade trade)
    {
      m_trade = trade;
    }
  }

  // Iterates over the trade cards that belong to the given user
  private class UserCondition extends FilteringIterator<Card>
  {
    /**
     * The server id of the user whose cards pass the filter.
     */
    private long m_userServerId;

    public UserCondition(long userServerId)
    {
      // Uses the enclosing trade's m_tradeCards. For a lazy ORMLite collection, this iterator
      // holds an open database cursor.
      super(m_tradeCards.iterator());
      m_userServerId = userServerId;
    }

    // Releases the database cursor behind a lazy foreign collection
    @Override
    protected void finalize() throws Throwable
    {
      super.finalize();
      // Only a CloseableIterator holds a cursor to close; other iterators need nothing.
      if (m_baseIterator instanceof CloseableIterator)
      {
        ((CloseableIterator)m_baseIterator).close();
      }
    }

    @Override
    protected boolean shouldContain(Card card)
    {
      // A card passes when its owner's server id equals the id given at construction.
      return card.getUserServerId() == m_userServerId;
    }
  }
}
