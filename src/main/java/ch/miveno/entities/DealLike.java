/*
 * Records that one user liked one deal, stored as a DealLike row and read from the JSON keys
 * user_id and deal_id. Both are plain server ids, not foreign objects, and the uniqueCombo pair
 * allows only one row per user and deal.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.brineza.util.dao.DaoImpl;
import net.brineza.util.dao.entity.DbEntity;

@DatabaseTable(daoClass = DaoImpl.class, tableName = "DealLike")
public class DealLike extends DbEntity {
    public static final String COL_USER_SERVER_ID = "user_server_id";
    public static final String COL_DEAL_SERVER_ID = "deal_server_id";

    @JsonProperty("user_id")
    @DatabaseField(
            canBeNull=false,
            columnName=COL_USER_SERVER_ID,
            index=true,
            uniqueCombo = true)
    private long m_userServerId;
    @JsonProperty("deal_id")
    @DatabaseField(
            canBeNull=false,
            columnName=COL_DEAL_SERVER_ID,
            index=true,
            uniqueCombo = true)
    private long m_dealServerId;

    public DealLike() {
        super();
    }

    /**
     * Takes the deal id first and the user id second, the reverse of the field order.
     */
    public DealLike(long dealServerId, long userServerId) {
        this();
        m_userServerId = userServerId;
        m_dealServerId = dealServerId;
    }

    @JsonIgnore
    public long getDealServerId() {
        return m_dealServerId;
    }

    @JsonIgnore
    public long getUserServerId() {
        return m_userServerId;
    }

    public void setDealServerId(long dealServerId) {
        m_dealServerId = dealServerId;
    }

    public void setUserServerId(long userServerId) {
        m_userServerId = userServerId;
    }
}
