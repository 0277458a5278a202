/*
 * Maps one product both to a row of the "Product" table through ORMLite annotations and to its
 * JSON form through Jackson. Prices and shipping costs are whole cents, and three flags say which
 * buyer details the product needs. Each product links to one Deal through deal_id, which setDeal
 * or updateForeignFields sets. JSON "configuration" arrives as a bare option-to-value map in the
 * nested Configuration. initConfiguration must then be called with the DAOs and the deal to turn
 * that map into ConfigValue rows for the "ProductConfigValue" table.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.brineza.util.dao.DaoImpl;
import net.brineza.util.dao.ForeignCollectionHolder;
import net.brineza.util.dao.ForeignFieldContainer;
import net.brineza.util.dao.entity.DbEntity;
import net.brineza.util.dao.entity.NamedServerEntity;

@DatabaseTable(daoClass = DaoImpl.class, tableName = "Product")
public class Product extends NamedServerEntity implements ForeignCollectionHolder, ForeignFieldContainer<Deal>
{
  public final static String COL_DEAL_ID = "deal_id";
  public final static String COL_IMAGE = "image_id";
  public final static String COL_LIST_PRICE_IN_CENTS = "list_price_in_cents";
  public final static String COL_MIN_AGE = "min_age";
  public final static String COL_PRICE_IN_CENTS = "price_in_cents";
  public final static String COL_REQUIRES_PAYMENT = "requires_payment";
  public final static String COL_REQUIRES_PHONE_NUMBER = "requires_phone_number";
  public final static String COL_REQUIRES_SHIPPING_ADDRESS = "requires_shipping_address";
  public final static String COL_SHIPPING_COSTS_IN_CENTS = "shipping_costs_in_cents";
  /**
   * ORMLite fills this lazily with the ConfigValue rows whose m_product points here, or
   * initConfiguration replaces it with a plain list.
   */
  @JsonIgnore
  @ForeignCollectionField(foreignFieldName = "m_product")
  private Collection<ConfigValue> m_configValues;
  /**
   * Comes only from JSON and has no column, so the raw map is lost once the object is reloaded
   * from the database.
   */
  @JsonProperty("configuration")
  private Configuration m_configuration;
  /**
   * foreignAutoRefresh loads the deal whenever a product is read. Because foreignAutoCreate is
   * false, the deal row must already exist when the product is saved.
   */
  @JsonIgnore
  @DatabaseField(columnName = COL_DEAL_ID, canBeNull = true, foreign = true, foreignAutoCreate = false, foreignAutoRefresh = true)
  private Deal m_deal;
  @JsonProperty("list_price_in_cents")
  @DatabaseField(columnName = COL_LIST_PRICE_IN_CENTS, canBeNull = false)
  private int m_listPriceInCents;
  /**
   * Boxed so that "no minimum age" stays null instead of becoming 0.
   */
  @JsonProperty("min_age")
  @DatabaseField(columnName = COL_MIN_AGE, canBeNull = true)
  private Integer m_minAge;
  @JsonProperty("price_in_cents")
  @DatabaseField(columnName = COL_PRICE_IN_CENTS, canBeNull = false)
  private int m_priceInCents;
  @JsonProperty("requires_payment")
  @DatabaseField(columnName = COL_REQUIRES_PAYMENT, canBeNull = true)
  private boolean m_requiresPayment;
  @JsonProperty("requires_phone")
  @DatabaseField(columnName = COL_REQUIRES_PHONE_NUMBER, canBeNull = true)
  private boolean m_requiresPhoneNumber;
  @JsonProperty("requires_shipping_address")
  @DatabaseField(columnName = COL_REQUIRES_SHIPPING_ADDRESS, canBeNull = true)
  private boolean m_requiresShippingAddress;
  @JsonProperty("shipping_costs_in_cents")
  @DatabaseField(columnName = COL_SHIPPING_COSTS_IN_CENTS, canBeNull = true)
  private int m_shippingCostsInCents;
  /**
   * Starts as Image.EMPTY and setImage never stores null. foreignAutoCreate lets saving the
   * product insert an image row that has no id yet, and NON_EMPTY leaves the image out of JSON
   * output when Jackson judges it empty.
   */
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @JsonProperty("image")
  @DatabaseField(columnName = COL_IMAGE, canBeNull = true, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
  private Image m_image = Image.EMPTY;

  @JsonIgnore
  public Collection<ConfigValue> getConfigValues()
  {
    // Gives an empty list, never null, while neither ORMLite nor initConfiguration has filled the
    // collection.
    return m_configValues == null ? Collections.<ConfigValue>emptyList() : m_configValues;
  }

  @JsonIgnore
  public Deal getDeal()
  {
    return m_deal;
  }

  @Override
  public Collection<? extends Collection<? extends DbEntity>> getForeignCollections()
  {
    // A one-element list whose single element is null when the collection was never set.
    return Arrays.asList(m_configValues);
  }

  @JsonIgnore
  public Image getImage()
  {
    return m_image;
  }

  @JsonIgnore
  public int getListPriceInCents()
  {
    return m_listPriceInCents;
  }

  @JsonIgnore
  public Integer getMinAge()
  {
    return m_minAge;
  }

  @JsonIgnore
  public int getPriceInCents()
  {
    return m_priceInCents;
  }

  @JsonIgnore
  public int getShippingCostsInCents()
  {
    return m_shippingCostsInCents;
  }

  /**
   * Resolves the "configuration" map (option server id to value server id) into ConfigValue rows,
   * with every lookup scoped to the given deal. Options not found for this deal, and values not
   * found under their option, are skipped, and queryForFirst means duplicate matches are ignored.
   * DAO failures surface as SQLException.
   */
  public void initConfiguration(Dao<DealOption, Long> optionDao, Dao<DealOption.Value, Long> valueDao, Deal deal) throws SQLException
  {
    // Without a "configuration" object, any existing m_configValues is left as it was.
    if ((m_configuration == null) || (m_configuration.m_optionValueMap == null))
    {
      return;
    }

    List<ConfigValue> configValueList = new ArrayList<ConfigValue>();
    // The list is installed before any query runs, so if a query throws midway, the field keeps
    // the rows added up to that point.
    m_configValues = configValueList;
    DealOption option;
    DealOption.Value value;
    ConfigValue configValue;
    for (Map.Entry<String, String> entry : m_configuration.m_optionValueMap.entrySet())
    {
      // Both lookups go by server id but are scoped by database id. For example, the entry "12" ->
      // "40" finds the option with server_id 12 and deal_id = deal.getDbId(), then the value with
      // server_id 40 and option_id equal to that option's db id.
      option = optionDao.queryBuilder().where().eq("server_id", entry.getKey()).and().
              eq("deal_id", deal.getDbId()).queryForFirst();
      // An option id unknown for this deal drops the entry without error.
      if (option != null)
      {
        value = valueDao.queryBuilder().where().eq("server_id", entry.getValue()).and().
                eq("option_id", option.getDbId()).
                queryForFirst();
        if (value == null)
        {
          continue;
        }
        // The row is only built in memory here; the caller must persist it.
        configValue = new ConfigValue();
        configValue.m_value = value;
        configValue.m_product = this;
        configValueList.add(configValue);
      }
    }
  }

  @JsonIgnore
  public boolean isRequiresPayment()
  {
    return m_requiresPayment;
  }

  @JsonIgnore
  public boolean isRequiresPhoneNumber()
  {
    return m_requiresPhoneNumber;
  }

  @JsonIgnore
  public boolean isRequiresShippingAddress()
  {
    return m_requiresShippingAddress;
  }

  public void setConfigValues(Collection<ConfigValue> configValues)
  {
    m_configValues = configValues;
  }

  public void setDeal(Deal deal)
  {
    m_deal = deal;
  }

  /**
   * A null image falls back to Image.EMPTY, so getImage never returns null after this setter.
   */
  @JsonSetter("image")
  public void setImage(Image image)
  {
    m_image = image == null ? Image.EMPTY : image;
  }

  /**
   * Lets JSON send "images" instead of "image". Only the first element is kept, and a null or
   * empty list leaves the current image unchanged.
   */
  @JsonSetter("images")
  public void setImageList(Collection<Image> images)
  {
    if ((images != null) && !images.isEmpty())
    {
      setImage(images.iterator().next());
    }
  }

  public void setListPriceInCents(int listPriceInCents)
  {
    m_listPriceInCents = listPriceInCents;
  }

  public void setMinAge(Integer minAge)
  {
    m_minAge = minAge;
  }

  public void setPriceInCents(int priceInCents)
  {
    m_priceInCents = priceInCents;
  }

  public void setRequiresPayment(boolean requiresPayment)
  {
    m_requiresPayment = requiresPayment;
  }

  public void setRequiresPhoneNumber(boolean requiresPhoneNumber)
  {
    m_requiresPhoneNumber = requiresPhoneNumber;
  }

  public void setRequiresShippingAddress(boolean requiresShippingAddress)
  {
    m_requiresShippingAddress = requiresShippingAddress;
  }

  public void setShippingCostsInCents(int shippingCostsInCents)
  {
    m_shippingCostsInCents = shippingCostsInCents;
  }

  /**
   * Does the same as setDeal, to satisfy ForeignFieldContainer<Deal>.
   */
  @Override
  public void updateForeignFields(Deal deal)
  {
    m_deal = deal;
  }

  /**
   * Links a product to one chosen DealOption.Value. Both foreign columns share a uniqueCombo, so
   * the database refuses the same product and value pair twice. A value row is auto-created on
   * save, while the product must already exist.
   */
  @DatabaseTable(daoClass = DaoImpl.class, tableName = "ProductConfigValue")
  public static class ConfigValue extends DbEntity implements ForeignFieldContainer<Product>
  {
    public static final String COL_PRODUCT_ID = "product_id";
    public static final String COL_VALUE_ID = "value_id";
    @JsonIgnore
    @DatabaseField(columnName = COL_PRODUCT_ID, canBeNull = false, foreign = true, foreignAutoCreate = false, foreignAutoRefresh = true, uniqueCombo = true)
    private Product m_product;
    @JsonIgnore
    @DatabaseField(columnName = COL_VALUE_ID, canBeNull = false, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, uniqueCombo = true)
    private DealOption.Value m_value;

    @JsonIgnore
    public Product getProduct()
    {
      return m_product;
    }

    @JsonIgnore
    public DealOption.Value getValue()
    {
      return m_value;
    }

    public void setProduct(Product product)
    {
      m_product = product;
    }

    public void setValue(DealOption.Value value)
    {
      m_value = value;
    }

    @Override
    public void updateForeignFields(Product product)
    {
      m_product = product;
    }
  }

  /**
   * Jackson routes every "configuration" value through the nested Deserializer rather than binding
   * fields.
   */
  @JsonDeserialize(using = Configuration.Deserializer.class)
  public static class Configuration
  {
    /**
     * Keys are option server ids and values are value server ids, both as strings, matched by
     * initConfiguration against the server_id columns.
     */
    private Map<String, String> m_optionValueMap;

    public static class Deserializer extends JsonDeserializer<Configuration>
    {
      @Override
      public Configuration deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException
      {
        Configuration configuration = new Configuration();
        // The whole JSON object is read in one call as a String-to-String map; the anonymous
        // TypeReference keeps the generic types for Jackson.
        configuration.m_optionValueMap = jp.readValueAs(new TypeReference<Map<String, String>>()
        {
        });
        return configuration;
      }
    }
  }
}
