package net.brineza.util.dao.entity;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;

public abstract class NamedServerEntity extends ServerEntity {

    public static final String COL_NAME = "name";

    //  VARS
    /**
     * De informele naam van de entity, ook gebruikt door toString().
     */
    @DatabaseField(canBeNull = true, columnName = COL_NAME)
    @JsonProperty("name")
    protected String m_name;


    //  FIELD ACCESSORS
    public String getName() {
        return m_name;
    }

    public void setName(final String a_name) {
        m_name = a_name;
    }

    /**
     * Returns the name as is, so this can be null because the name column allows null values.
     */
    @Override
    public String toString(){
        return m_name;
    }
}
