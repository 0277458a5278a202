package net.brineza.util.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;

public abstract class DbEntity {


    //  VARS
    /**
     * id
     */
    public static final String COL_DB_ID = "id";
    /**
     * ORMLite fills this on insert, so it stays 0 until saved; hidden from JSON so clients see
     * only the server id.
     */
    @DatabaseField(generatedId = true, columnName = COL_DB_ID)
    @JsonIgnore
    protected long m_dbId;


    //  FIELD ACCESSORS
    /**
     * <p>Deze object identifier wordt door de database gegenereerd (auto-increment), en is dus steeds uniek binnen de
     * context.</p>
     */
    @JsonIgnore
    public long getDbId() {
        return m_dbId;
    }

    public void setDbId(long a_dbId) {
        m_dbId = a_dbId;
    }

}
