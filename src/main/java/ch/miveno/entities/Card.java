/*
 * Keeps a quantity for each combination of user id, deal id and number, as a row in the Card table
 * that Jackson also maps to and from JSON.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.brineza.util.dao.DaoImpl;
import net.brineza.util.dao.entity.DbEntity;

@DatabaseTable(daoClass = DaoImpl.class, tableName = "Card")
public class Card extends DbEntity {

    public static final String COL_DEAL_SERVER_ID = "deal_id";
    public static final String COL_NUMBER = "number";
    public static final String COL_QUANTITY = "quantity";
    public static final String COL_USER_SERVER_ID = "user_id";

    /**
     * deal_id, number and user_id together form one unique combination, so the table holds at most
     * one row, and so one quantity, per user, deal and number; quantity is not part of it.
     */
    @JsonProperty("deal_id")
    @DatabaseField(canBeNull = false, columnName = COL_DEAL_SERVER_ID, uniqueCombo = true)
    private long m_dealServerId;

    @JsonProperty("number")
    @DatabaseField(canBeNull = false, columnName = COL_NUMBER, uniqueCombo = true)
    private int m_number;

    @JsonProperty("quantity")
    @DatabaseField(canBeNull = false, columnName = COL_QUANTITY)
    private int m_quantity;

    /**
     * Indexed as well, which speeds up lookups of all rows for one user id.
     */
    @JsonProperty("user_id")
    @DatabaseField(canBeNull = false, columnName = COL_USER_SERVER_ID, index = true, uniqueCombo = true)
    private long m_userServerId;

    /**
     * The getters are hidden from Jackson, so JSON goes through the annotated fields only.
     */
    @JsonIgnore
    public long getDealServerId() {
        return m_dealServerId;
    }

    @JsonIgnore
    public int getNumber() {
        return m_number;
    }

    @JsonIgnore
    public int getQuantity() {
        return m_quantity;
    }

    @JsonIgnore
    public long getUserServerId() {
        return m_userServerId;
    }

    /**
     * The parameters share the fields' names, so this. is what makes each setter assign the field
     * rather than the parameter.
     */
    public void setDealServerId(long m_dealServerId) {
        this.m_dealServerId = m_dealServerId;
    }

    public void setNumber(int m_number) {
        this.m_number = m_number;
    }

    public void setQuantity(int m_quantity) {
        this.m_quantity = m_quantity;
    }

    public void setUserServerId(long m_userServerId) {
        this.m_userServerId = m_userServerId;
    }

}
