/*
 * Describes a prize that is both stored as an ORMLite row and exchanged as JSON, holding two
 * optional images, one for the card and one for the product. Each image lives in its own foreign
 * row, which ORMLite creates on insert when the image is unsaved and reloads when the prize is
 * queried. Both fields start as Image.EMPTY and both setters turn null into Image.EMPTY, so
 * setting an image through a setter never leaves a null behind.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.brineza.util.dao.DaoImpl;
import net.brineza.util.dao.entity.NamedServerEntity;

@DatabaseTable(tableName = "InstantPrize", daoClass = DaoImpl.class)
public class InstantPrize extends NamedServerEntity {

    /**
     * The column names are public constants so queries can name the foreign image columns without
     * repeating the strings.
     */
    public static final String COL_IMAGE_CARD = "card_image_id";
    public static final String COL_IMAGE_PRODUCT = "product_image_id";

    @DatabaseField(columnName = COL_IMAGE_CARD, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true,
            canBeNull = true)
    @JsonProperty("image_card")
    private Image m_imageCard = Image.EMPTY;
    @DatabaseField(columnName = COL_IMAGE_PRODUCT, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true,
            canBeNull = true)
    @JsonProperty("image_product")
    private Image m_imageProduct = Image.EMPTY;

    public InstantPrize() {
    }

    public Image getImageCard() {
        return m_imageCard;
    }

    public Image getImageProduct() {
        return m_imageProduct;
    }

    @JsonSetter("image_card")
    public void setImageCard(Image imageCard) {
        m_imageCard = imageCard == null ? Image.EMPTY : imageCard;
    }

    public void setImageProduct(Image imageProduct) {
        m_imageProduct = imageProduct == null ? Image.EMPTY : imageProduct;
    }
}
