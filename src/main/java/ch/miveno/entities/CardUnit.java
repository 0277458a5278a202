/*
 * Maps a numbered unit of a deal to the CardUnit table and to JSON, with an optional Image stored
 * as a foreign row.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.brineza.util.dao.DaoImpl;
import net.brineza.util.dao.entity.NamedDbEntity;

@DatabaseTable(daoClass = DaoImpl.class, tableName = "CardUnit")
public class CardUnit extends NamedDbEntity {

    /**
     * The column is deal_server_id while the JSON name is deal_id; deal id and number together are
     * unique, and each is also indexed on its own.
     */
    public static final String COL_DEAL_ID = "deal_server_id";
    public static final String COL_IMAGE = "image_id";
    public static final String COL_NUMBER = "number";

    @JsonProperty("deal_id")
    @DatabaseField(canBeNull = false, columnName = COL_DEAL_ID, index = true, uniqueCombo = true)
    private long m_dealServerId;

    /**
     * ORMLite creates the referenced Image row when it is not yet stored and loads it back when
     * this row is read; starting from Image.EMPTY means a fresh object does not hold null here.
     */
    @JsonProperty("image")
    @DatabaseField(canBeNull = true, columnName = COL_IMAGE, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private Image m_image = Image.EMPTY;

    @JsonProperty("number")
    @DatabaseField(canBeNull = false, columnName = COL_NUMBER, index = true, uniqueCombo = true)
    private int m_number;

    public long getDealServerId() {
        return m_dealServerId;
    }

    public Image getImage() {
        return m_image;
    }

    public int getNumber() {
        return m_number;
    }

    public void setDealServerId(final long _dealServerId) {
        m_dealServerId = _dealServerId;
    }

    public void setImage(final Image _image) {
        // Example: setImage(null) followed by getImage() gives Image.EMPTY.
        m_image = (_image != null) ? _image : Image.EMPTY;
    }

    public void setNumber(final int _number) {
        m_number = _number;
    }

}
