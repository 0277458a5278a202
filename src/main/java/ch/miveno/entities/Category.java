/*
 * Adds an optional icon Image and an integer rank to a named server entity kept in the Category
 * table; ORMLite creates the icon row when needed and reloads it with the category.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.brineza.util.dao.DaoImpl;
import net.brineza.util.dao.entity.NamedServerEntity;

@DatabaseTable(daoClass = DaoImpl.class, tableName = "Category")
public class Category extends NamedServerEntity {

    public static final String COL_ICON = "icon_id";
    public static final String COL_RANK = "rank";

    @JsonProperty("icon")
    @DatabaseField(canBeNull = true, columnName = COL_ICON, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private Image m_icon;

    /**
     * Being an int, rank reads 0 on a fresh object and when JSON omits it.
     */
    @JsonProperty("rank")
    @DatabaseField(canBeNull = true, columnName = COL_RANK)
    private int m_rank;

    public Image getIcon() {
        return m_icon;
    }

    public int getRank() {
        return m_rank;
    }

    public void setIcon(Image m_icon) {
        this.m_icon = m_icon;
    }

    public void setRank(int m_rank) {
        this.m_rank = m_rank;
    }

}
