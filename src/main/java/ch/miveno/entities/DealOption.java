/*
 * Models a deal's configurable attribute and its allowed values as two linked tables, DealOption
 * and DealOptionValue. Each option row points to its Deal and each value row to its option. Those
 * back-references are JsonIgnore, so after JSON parsing they stay unset until updateForeignFields
 * or a setter supplies the parent. Values load eagerly with their option, ordered by server id.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;
import java.util.Collection;

import net.brineza.util.Utils;
import net.brineza.util.dao.DaoImpl;
import net.brineza.util.dao.ForeignCollectionHolder;
import net.brineza.util.dao.ForeignFieldContainer;
import net.brineza.util.dao.entity.DbEntity;
import net.brineza.util.dao.entity.NamedDbEntity;

@DatabaseTable(daoClass = DaoImpl.class, tableName = "DealOption")
public class DealOption
        extends NamedDbEntity
        implements ForeignCollectionHolder, ForeignFieldContainer<Deal> {
    public static final String COL_SERVER_ID = "server_id";
    public static final String COL_DEAL_ID = "deal_id";

    /**
     * The Deal is not inserted along with the option, so it needs a stored id first. Together with
     * m_serverId it forms a unique pair, so a server id can recur under different deals but only
     * once per deal.
     */
    @DatabaseField(
            canBeNull=false,
            columnName=COL_DEAL_ID,
            foreign=true,
            foreignAutoCreate = false,
            foreignAutoRefresh=true,
            uniqueCombo = true)
    @JsonIgnore
    private Deal m_deal;
    @DatabaseField(canBeNull=true, columnName=COL_SERVER_ID, uniqueCombo = true)
    @JsonProperty("id")
    private long m_serverId;
    /**
     * Filled eagerly from the DealOptionValue rows whose option_id points here, sorted by server
     * id.
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "m_option", orderColumnName = COL_SERVER_ID)
    private Collection<Value> m_values;

    public Deal getDeal() {
        return m_deal;
    }

    @Override
    public Collection<? extends Collection<? extends DbEntity>> getForeignCollections() {
        return Arrays.asList(m_values);
    }

    public long getServerId() {
        return m_serverId;
    }

    public Collection<Value> getValues() {
        return m_values;
    }

    public void setDeal(Deal deal) {
        m_deal = deal;
    }

    public void setServerId(long serverId) {
        m_serverId = serverId;
    }

    public void setValues(Collection<Value> values) {
        m_values = values;
    }

    /**
     * Renders the name followed by the values joined with ", ", each shown through the Value's own
     * toString.
     */
    @Override
    public String toString() {
        return m_name + ": " + Utils.join(m_values, ", ");
    }

    /**
     * Reattaches the parent after JSON parsing, because m_deal is never read from JSON.
     */
    @Override
    public void updateForeignFields(Deal deal) {
        m_deal = deal;
    }

    @DatabaseTable(daoClass = DaoImpl.class, tableName = "DealOptionValue")
    public static class Value
            extends NamedDbEntity
            implements ForeignFieldContainer<DealOption>{
        public static final String COL_SERVER_ID = "server_id";
        public static final String COL_OPTION_ID = "option_id";

        /**
         * Same rules as DealOption.m_deal, one level down: the option needs a stored id, and each
         * option and server id pair is unique.
         */
        @DatabaseField(
                canBeNull=false,
                columnName=COL_OPTION_ID,
                foreign=true,
                foreignAutoCreate = false,
                foreignAutoRefresh=true,
                uniqueCombo = true)
        @JsonIgnore
        private DealOption m_option;
        @DatabaseField(canBeNull=true, columnName=COL_SERVER_ID, uniqueCombo = true)
        @JsonProperty("id")
        private long m_serverId;

        public DealOption getOption() {
            return m_option;
        }

        public long getServerId() {
            return m_serverId;
        }

        public void setOption(DealOption option) {
            m_option = option;
        }

        public void setServerId(long serverId) {
            m_serverId = serverId;
        }

        @Override
        public void updateForeignFields(DealOption option) {
            m_option = option;
        }
    }

}
