/*
 * Holds a price for one deal in cents, the time it was used, and the time it stops being valid.
 * deal_server_id is unique, so the table keeps at most one price per deal. isValid and
 * timeLeftValidMs compare the expiry with the current clock on every call, so their results change
 * over time.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import net.brineza.util.dao.DaoImpl;
import net.brineza.util.dao.entity.ServerEntity;

@DatabaseTable(daoClass = DaoImpl.class, tableName = "DealPrice")
public class DealPrice extends ServerEntity {
    public static final String COL_DEAL_SERVER_ID = "deal_server_id";
    public static final String COL_PRICE_IN_CENTS = "price_in_cents";
    public static final String COL_TIME_USED = "time_used";
    public static final String COL_TIME_VALID_UNTIL = "time_valid_until";

    @DatabaseField(
            canBeNull = false,
            index = true,
            columnName = COL_DEAL_SERVER_ID,
            unique = true)
    private long m_dealId;
    @DatabaseField(canBeNull = false, columnName = COL_PRICE_IN_CENTS)
    private int m_priceInCents;
    @DatabaseField(canBeNull = false, columnName = COL_TIME_USED)
    private Date m_timeUsed;
    @DatabaseField(canBeNull = false, columnName = COL_TIME_VALID_UNTIL)
    private Date m_timeValidUntil;

    /**
     * No-argument constructor. Both dates start null, which timeLeftValidMs treats as already
     * expired.
     */
    public DealPrice() {
        this(0, 0, null, null);
    }

    /**
     * The annotated parameters name the JSON keys, and both times are parsed from strings in the
     * given pattern.
     */
    public DealPrice(
            @JsonProperty("price_in_cents") int priceInCents,
            @JsonProperty("deal_id") long dealId,
            @JsonProperty("time_used")
            @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
            Date timeUsed,
            @JsonProperty("time_valid_until")
            @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
            Date timeValidUntil) {
        m_priceInCents = priceInCents;
        m_dealId = dealId;
        m_timeUsed = timeUsed;
        m_timeValidUntil = timeValidUntil;
    }

    public long getDealId() {
        return m_dealId;
    }

    public int getPriceInCents() {
        return m_priceInCents;
    }

    public Date getTimeUsed() {
        return m_timeUsed;
    }

    public Date getTimeValidUntil() {
        return m_timeValidUntil;
    }

    public boolean isValid() {
        return timeLeftValidMs() > 0;
    }

    /**
     * Returns the milliseconds until expiry, floored at 0. An expiry 5000 ms after now gives 5000
     * and isValid is true; an expiry in the past or a null expiry gives 0 and isValid is false.
     */
    public long timeLeftValidMs() {
        return m_timeValidUntil != null ? Math.max(0, m_timeValidUntil.getTime() - new Date().getTime()) : 0;
    }

    @Override
    public String toString() {
        return "DealPrice{" +
                "m_priceInCents=" + m_priceInCents +
                ", m_dealId=" + m_dealId +
                ", m_timeUsed=" + m_timeUsed +
                ", m_timeValidUntil=" + m_timeValidUntil +
                '}';
    }
}
