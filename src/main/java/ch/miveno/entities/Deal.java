/*
 * Holds one deal both as an ORMLite row in the Deal table and as a Jackson object, with each field
 * carrying its column name and its JSON key, which often differ. The five images are foreign Image
 * rows that are never null: they start as Image.EMPTY, and the JSON setters swap null for it.
 * Options are loaded eagerly from DealOption rows that point back through m_deal. Products come
 * only from JSON and have no column. Once products are filled, initProducts passes each one the
 * option DAOs and this deal so it can set up its configuration.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import ch.miveno.dao.MivenoDao;
import net.brineza.util.dao.DaoImpl;
import net.brineza.util.dao.ForeignCollectionHolder;
import net.brineza.util.dao.entity.DbEntity;
import net.brineza.util.dao.entity.NamedServerEntity;

@DatabaseTable(daoClass = DaoImpl.class, tableName = "Deal")
public class Deal extends NamedServerEntity implements ForeignCollectionHolder {

    /**
     * Column names shared by the field annotations below and by any query that filters or sorts on
     * these columns.
     */
    public static final String COL_CATEGORY_ID = "category_id";
    public static final String COL_DETAILS_LOADED = "details_loaded";
    public static final String COL_DESCRIPTION = "description";
    public static final String COL_FEATURED = "is_featured";
    public static final String COL_IMAGE_BACKGROUND = "image_background_id";
    public static final String COL_IMAGE_FEATURED = "image_featured_id";
    public static final String COL_IMAGE_OVERVIEW = "image_overview_id";
    public static final String COL_LINK_TEXT = "link_text";
    public static final String COL_LINK_URL = "link_url";
    public static final String COL_LOGO = "logo_id";
    public static final String COL_LOGO_WITH_BACKGROUND = "logo_with_background_id";
    public static final String COL_NUMBER = "number";
    public static final String COL_NUM_LIKES = "num_likes";
    public static final String COL_OFFER_TEXT = "offer_text";
    public static final String COL_RANK = "rank";
    public static final String COL_SHOW_IN_ALBUM = "show_in_album";
    public static final String COL_TERMS = "terms";
    public static final String COL_TIME_REDEEM_END = "time_redeem_end";
    public static final String COL_TINT_COLOR = "tint_color";
    public static final String COL_TITLE = "title";
    public static final String COL_VARIABLE_PRICING = "variable_pricing";

    /**
     * Stored as a plain id rather than a foreign object, so getCategory must resolve it through
     * the DAO; the index serves lookups by category.
     */
    @JsonProperty("category_id")
    @DatabaseField(columnName=COL_CATEGORY_ID, index = true)
    private long m_categoryId;
    /**
     * The JSON key is attributes. In the database this is the set of DealOption rows whose deal_id
     * points here, loaded together with the deal and sorted by their server id.
     */
    @JsonProperty("attributes")
    @ForeignCollectionField(eager = true, orderColumnName = DealOption.COL_SERVER_ID, foreignFieldName = "m_deal")
    private Collection<DealOption> m_options;
    /**
     * The JSON key is long_description, not description.
     */
    @DatabaseField(canBeNull=true, columnName=COL_DESCRIPTION)
    @JsonProperty("long_description")
    private String m_description;
    /**
     * Has no DatabaseField, so products exist only in memory. They are filled by JSON parsing or
     * setProducts, and stay null on a deal read from the table.
     */
    @JsonProperty("products")
    private Collection<Product> m_products;
    @DatabaseField(canBeNull=true, columnName=COL_TITLE)
    @JsonProperty("title")
    private String m_title;
    @JsonProperty("rank")
    @DatabaseField(columnName=COL_RANK)
    private int m_rank;
    @JsonProperty("featured")
    @DatabaseField(columnName=COL_FEATURED)
    private boolean m_featured;
    @JsonProperty("show_in_album")
    @DatabaseField(columnName=COL_SHOW_IN_ALBUM)
    private boolean m_showInAlbum;
    @DatabaseField(canBeNull=true, columnName=COL_OFFER_TEXT)
    @JsonProperty("offer")
    private String m_offerText;
    @JsonProperty("link_name")
    @DatabaseField(columnName=COL_LINK_TEXT)
    private String m_linkText;
    @JsonProperty("link_url")
    @DatabaseField(columnName=COL_LINK_URL)
    private String m_linkUrl;
    @JsonProperty("tint_color")
    @DatabaseField(canBeNull=true, columnName=COL_TINT_COLOR)
    private String m_tintColor;
    @JsonProperty("terms")
    @DatabaseField(canBeNull=true, columnName=COL_TERMS)
    private String m_terms;
    @JsonProperty("variable_pricing")
    @DatabaseField(columnName=COL_VARIABLE_PRICING)
    private boolean m_variablePricing;

    /**
     * canBeNull=false together with the Image.EMPTY default keeps every image column filled.
     * foreignAutoCreate inserts the Image row when the deal is created, and foreignAutoRefresh
     * reads it back when the deal is loaded.
     */
    @JsonProperty("image_background")
    @DatabaseField(
            canBeNull=false,
            columnName=COL_IMAGE_BACKGROUND,
            foreign=true,
            foreignAutoCreate=true,
            foreignAutoRefresh=true)
    private Image m_imageBackground = Image.EMPTY;
    /**
     * Same storage rules as m_imageBackground.
     */
    @JsonProperty("image_featured")
    @DatabaseField(
            canBeNull=false,
            columnName=COL_IMAGE_FEATURED,
            foreign=true,
            foreignAutoCreate=true,
            foreignAutoRefresh=true)
    private Image m_imageFeatured = Image.EMPTY;
    /**
     * Same storage rules as m_imageBackground.
     */
    @JsonProperty("image_overview")
    @DatabaseField(
            canBeNull=false,
            columnName=COL_IMAGE_OVERVIEW,
            foreign=true,
            foreignAutoCreate=true,
            foreignAutoRefresh=true)
    private Image m_imageOverview = Image.EMPTY;
    /**
     * Same storage rules as m_imageBackground.
     */
    @JsonProperty("image_logo")
    @DatabaseField(
            canBeNull=false,
            columnName=COL_LOGO,
            foreign=true,
            foreignAutoCreate=true,
            foreignAutoRefresh=true)
    private Image m_imageLogo = Image.EMPTY;
    /**
     * Same storage rules as m_imageBackground.
     */
    @JsonProperty("image_logo_with_background")
    @DatabaseField(
            canBeNull=false,
            columnName=COL_LOGO_WITH_BACKGROUND,
            foreign=true,
            foreignAutoCreate=true,
            foreignAutoRefresh=true)
    private Image m_imageLogoWithBackground = Image.EMPTY;

    /**
     * The JSON key is likes.
     */
    @JsonProperty("likes")
    @DatabaseField(columnName=COL_NUM_LIKES)
    private int m_numLikes;
    @JsonProperty("number")
    @DatabaseField(columnName=COL_NUMBER, index=true)
    private int m_number;
    /**
     * Exchanged in JSON as a string in the pattern shown, with no zone part, and allowed to be
     * null in the table.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
    @DatabaseField(
            canBeNull=true,
            columnName=COL_TIME_REDEEM_END)
    @JsonProperty("time_redeem_end")
    private Date m_timeRedeemEnd;

    /**
     * JSON neither fills nor writes this flag, so its value comes only from the table or from
     * setDetailsLoaded.
     */
    @JsonIgnore
    @DatabaseField(columnName=COL_DETAILS_LOADED)
    private boolean m_detailsLoaded;

    @JsonIgnore
    public boolean detailsLoaded() {
        return m_detailsLoaded;
    }

    /**
     * Queries the DAO on every call using the stored m_categoryId, so the result is whatever
     * mivenoDao.getCategory returns for that id.
     */
    @JsonIgnore
    public Category getCategory(MivenoDao mivenoDao) {
        return mivenoDao.getCategory(m_categoryId);
    }

    public long getCategoryId() {
        return m_categoryId;
    }

    public String getDescription() {
        return m_description;
    }

    /**
     * Lists both child collections in the order options, then products. An entry is null when its
     * collection was never set, for example products on a deal read from the table.
     */
    @Override
    public Collection<? extends Collection<? extends DbEntity>> getForeignCollections() {
        return Arrays.asList(
                m_options,
                m_products);
    }

    public Image getImageBackground() {
        return m_imageBackground;
    }

    public Image getImageFeatured() {
        return m_imageFeatured;
    }

    public Image getImageLogo() {
        return m_imageLogo;
    }

    public Image getImageLogoWithBackground() {
        return m_imageLogoWithBackground;
    }

    public Image getImageOverview() {
        return m_imageOverview;
    }

    public String getLinkText() {
        return m_linkText;
    }

    public String getLinkUrl() {
        return m_linkUrl;
    }

    public int getNumLikes() {
        return m_numLikes;
    }

    public int getNumber() {
        return m_number;
    }

    @JsonIgnore
    public String getOfferText() {
        return m_offerText;
    }

    public Collection<DealOption> getOptions() {
        return m_options;
    }

    public Collection<Product> getProducts() {
        return m_products;
    }

    public int getRank() {
        return m_rank;
    }

    public String getTerms() {
        return m_terms;
    }

    public Date getTimeRedeemEnd() {
        return m_timeRedeemEnd;
    }

    public String getTintColor() {
        return m_tintColor;
    }

    @JsonIgnore
    public String getTitle() {
        return m_title;
    }

    /**
     * Does nothing when products are null. Otherwise each product receives both DAOs and this
     * deal. An SQLException from one product stops the loop, and the later products stay
     * uninitialised.
     */
    public void initProducts(
            Dao<DealOption, Long> optionDao,
            Dao<DealOption.Value, Long> optionValueDao) throws SQLException {
        if (m_products != null) {
            for (Product product : m_products) {
                product.initConfiguration(optionDao, optionValueDao, this);
            }
        }
    }

    public boolean isFeatured() {
        return m_featured;
    }

    public boolean isShowInAlbum() {
        return m_showInAlbum;
    }

    public boolean isVariablePricing() {
        return m_variablePricing;
    }

    public void setCategoryId(long categoryId) {
        m_categoryId = categoryId;
    }

    public void setDescription(String description) {
        m_description = description;
    }

    @JsonIgnore
    public void setDetailsLoaded(boolean loaded) {
        m_detailsLoaded = loaded;
    }

    public void setFeatured(boolean isFeatured) {
        m_featured = isFeatured;
    }

    /**
     * Jackson sends image_background through this setter, so an explicit JSON null becomes
     * Image.EMPTY and the non-null column rule holds.
     */
    @SuppressWarnings("unused")
    @JsonSetter("image_background")
    public void setImageBackground(Image imageBackground) {
        m_imageBackground = imageBackground == null ? Image.EMPTY : imageBackground;
    }

    /**
     * Same null-to-EMPTY rule as setImageBackground.
     */
    @SuppressWarnings("unused")
    @JsonSetter("image_featured")
    public void setImageFeatured(Image imageFeatured) {
        m_imageFeatured = imageFeatured == null ? Image.EMPTY : imageFeatured;
    }

    /**
     * Same null-to-EMPTY rule as setImageBackground.
     */
    @SuppressWarnings("unused")
    @JsonSetter("image_logo")
    public void setImageLogo(Image imageLogo) {
        m_imageLogo = imageLogo == null ? Image.EMPTY : imageLogo;
    }

    /**
     * Same null-to-EMPTY rule as setImageBackground.
     */
    @SuppressWarnings("unused")
    @JsonSetter("image_logo_with_background")
    public void setImageLogoWithBackground(Image logoWithBackground) {
        m_imageLogoWithBackground = logoWithBackground == null ? Image.EMPTY : logoWithBackground;
    }

    /**
     * Same null-to-EMPTY rule as setImageBackground.
     */
    @SuppressWarnings("unused")
    @JsonSetter("image_overview")
    public void setImageOverview(Image imageOverview) {
        m_imageOverview = imageOverview == null ? Image.EMPTY : imageOverview;
    }

    public void setLinkText(String linkText) {
        m_linkText = linkText;
    }

    public void setLinkUrl(String linkUrl) {
        m_linkUrl = linkUrl;
    }

    public void setNumLikes(int numLikes) {
        m_numLikes = numLikes;
    }

    public void setNumber(int number) {
        m_number = number;
    }

    public void setOfferText(String offerText) {
        m_offerText = offerText;
    }

    public void setOptions(Collection<DealOption> options) {
        m_options = options;
    }

    public void setProducts(Collection<Product> products) {
        m_products = products;
    }

    public void setRank(int rank) {
        m_rank = rank;
    }

    public void setShowInAlbum(boolean showInAlbum) {
        m_showInAlbum = showInAlbum;
    }

    public void setTerms(String terms) {
        m_terms = terms;
    }

    public void setTimeRedeemEnd(Date timeRedeemEnd) {
        m_timeRedeemEnd = timeRedeemEnd;
    }

    public void setTintColor(String tintColor) {
        m_tintColor = tintColor;
    }

    public void setTitle(String title) {
        m_title = title;
    }

    public void setVariablePricing(boolean variablePricing) {
        m_variablePricing = variablePricing;
    }

    /**
     * Prints only the name and the ranking fields; m_name is inherited from the parent entity.
     */
    @Override
    public String toString() {
        return "Deal{" +
                "name='" + m_name + '\'' +
                ", m_rank=" + m_rank +
                ", m_numLikes=" + m_numLikes +
                ", m_number=" + m_number +
                ", m_categoryId=" + m_categoryId +
                ", m_featured=" + m_featured +
                '}';
    }
}
