package net.brineza.util.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.j256.ormlite.field.DatabaseField;

public abstract class ServerEntity extends DbEntity {

    /**
     * The column is unique and not null, so two stored entities never share a server id, including
     * the default 0.
     */
    public static final String COL_SERVER_ID = "server_id";


    //  FIELD ACCESSORS
    /**
     * De server identifier, die voor elke entity uniek is, voor
     * gebruik door clients. In JSON heet dit veld "id".
     */
    @DatabaseField(canBeNull = false, columnName = COL_SERVER_ID, index = true, unique = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("id")
    protected long m_serverId;

    /**
     * De server identifier, die voor elke entity uniek is, voor
     * gebruik door clients.
     */
    @JsonIgnore
    public long getServerId() {
        return m_serverId;
    }

    /**
     * Reads JSON "id" into the server id; the getter is ignored, so output comes from the field,
     * which is a primitive and always written.
     */
    @JsonSetter("id")
    public void setServerId(final long a_serverId) {
        m_serverId = a_serverId;
    }

}
