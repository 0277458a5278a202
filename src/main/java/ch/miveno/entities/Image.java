/*
 * Describes an image by its base URL, four density-variant URLs and its pixel size, stored as
 * Image rows and built from JSON. Fields are final and set only in the constructor, which flattens
 * the nested versions and dimensions objects and substitutes empty defaults when either is
 * missing. The shared EMPTY instance serves as a non-null placeholder.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.brineza.util.dao.DaoImpl;
import net.brineza.util.dao.entity.DbEntity;

@DatabaseTable(daoClass = DaoImpl.class, tableName = "Image")
public class Image extends DbEntity {
    public static final String COL_BASE_URL = "base_url";
    public static final String COL_HEIGHT = "height";
    public static final String COL_IMAGE_URL_HDPI = "image_url_hdpi";
    public static final String COL_IMAGE_URL_MDPI = "image_url_mdpi";
    public static final String COL_IMAGE_URL_XHDPI = "image_url_xhdpi";
    public static final String COL_IMAGE_URL_XXHDPI = "image_url_xxhdpi";
    public static final String COL_WIDTH = "width";

    /**
     * isEmpty compares identity with this object, so a separately built Image with the same values
     * is not considered empty.
     */
    public static final Image EMPTY = new Image();

    /**
     * Paired with m_urlMdpi as a unique combination in the table.
     */
    @JsonIgnore
    @DatabaseField(columnName = COL_BASE_URL, uniqueCombo = true)
    private final String m_baseUrl;
    @JsonIgnore
    @DatabaseField(columnName = COL_HEIGHT)
    private final int m_height;
    @JsonIgnore
    @DatabaseField(columnName = COL_IMAGE_URL_HDPI)
    private final String m_urlHdpi;
    @JsonIgnore
    @DatabaseField(columnName = COL_IMAGE_URL_MDPI, uniqueCombo = true)
    private final String m_urlMdpi;
    @JsonIgnore
    @DatabaseField(columnName = COL_IMAGE_URL_XHDPI)
    private final String m_urlXhdpi;
    @JsonIgnore
    @DatabaseField(columnName = COL_IMAGE_URL_XXHDPI)
    private final String m_urlXxhdpi;
    @JsonIgnore
    @DatabaseField(columnName = COL_WIDTH)
    private final int m_width;

    /**
     * Used for EMPTY and as the no-argument constructor. It gives the base URL "empty", null
     * variant URLs, and width and height of 0.
     */
    public Image() {
        this("empty", null, null);
    }

    public Image(
            @JsonProperty("url") String baseUrl,
            @JsonProperty("versions") Versions versions,
            @JsonProperty("dimensions") Dimensions dimensions) {
        m_baseUrl = baseUrl;
        // A missing versions object leaves all four variant URLs null instead of failing.
        if (versions == null) {
            versions = Versions.EMPTY;
        }
        m_urlHdpi = versions.m_urlHdpi;
        m_urlMdpi = versions.m_urlMdpi;
        m_urlXhdpi = versions.m_urlXhdpi;
        m_urlXxhdpi = versions.m_urlXxhdpi;

        // A missing dimensions object gives a width and height of 0.
        if (dimensions == null) {
            dimensions = Dimensions.EMPTY;
        }
        m_width = dimensions.width;
        m_height = dimensions.height;
    }

    @JsonIgnore
    public String getBaseUrl() {
        return m_baseUrl;
    }

    public int getHeight() {
        return m_height;
    }

    @JsonIgnore
    public String getUrlHdpi() {
        return m_urlHdpi;
    }

    @JsonIgnore
    public String getUrlMdpi() {
        return m_urlMdpi;
    }

    @JsonIgnore
    public String getUrlXhdpi() {
        return m_urlXhdpi;
    }

    @JsonIgnore
    public String getUrlXxhdpi() {
        return m_urlXxhdpi;
    }

    public int getWidth() {
        return m_width;
    }

    @JsonIgnore
    public boolean isEmpty() {
        return this == EMPTY;
    }

    /**
     * Shape of the nested dimensions JSON object; its values are copied into the Image in the
     * constructor.
     */
    private static class Dimensions {
        public static final Dimensions EMPTY = new Dimensions();

        @JsonProperty("height")
        public int height;
        @JsonProperty("width")
        public int width;
    }

    /**
     * Shape of the nested versions JSON object, keyed by density name; its URLs are copied out in
     * the constructor.
     */
    private static class Versions extends DbEntity {
        public static final Versions EMPTY = new Versions();

        @JsonProperty("hdpi")
        private String m_urlHdpi;
        @JsonProperty("mdpi")
        private String m_urlMdpi;
        @JsonProperty("xhdpi")
        private String m_urlXhdpi;
        @JsonProperty("xxhdpi")
        private String m_urlXxhdpi;
    }
}
