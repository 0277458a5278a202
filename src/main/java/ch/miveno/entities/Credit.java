/*
 * Carries a user id with lists of card units and instant prize cards, which Jackson fills from
 * user_id, card_units and instant_prize_cards. Only the user id has a column in the Credit table;
 * the two lists are not stored there.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

import net.brineza.util.dao.DaoImpl;
import net.brineza.util.dao.entity.ServerEntity;

@DatabaseTable(daoClass = DaoImpl.class, tableName = "Credit")
public class Credit extends ServerEntity {

    public static final String COL_USER_SERVER_ID = "user_server_id";

    @JsonIgnore
    @DatabaseField(columnName = COL_USER_SERVER_ID)
    public final long userServerId;

    @JsonIgnore
    public final List<CardUnit> cards;

    @JsonIgnore
    public final List<InstantPrizeCard> instantPrizeCards;

    /**
     * The no-argument form gives user id 0 and null lists, which the count and has methods treat
     * as empty.
     */
    public Credit() {
        this(0L, null, null);
    }

    public Credit(@JsonProperty("user_id") final long _userId,
                  @JsonProperty("card_units") final List<CardUnit> _cards,
                  @JsonProperty("instant_prize_cards") final List<InstantPrizeCard> _instantPrizeCards) {
        userServerId = _userId;
        cards = _cards;
        instantPrizeCards = _instantPrizeCards;
    }

    /**
     * Null-tolerant: a null or empty list gives cardCount 0 and hasCards false, so hasCards equals
     * cardCount() > 0; the instant prize pair works the same way.
     */
    public int cardCount() {
        return (cards == null) ? 0 : cards.size();
    }

    @JsonIgnore
    public boolean hasCards() {
        return (cards != null) && (cards.size() > 0);
    }

    @JsonIgnore
    public boolean hasInstantPrizeCards() {
        return (instantPrizeCards != null) && (instantPrizeCards.size() > 0);
    }

    public int instantPrizeCount() {
        return (instantPrizeCards == null) ? 0 : instantPrizeCards.size();
    }

}
