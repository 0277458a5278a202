/*
 * Holds a postal address with the person's name, title, phone and birth date, mapped to the
 * Address table by ORMLite and to JSON by Jackson. Jackson reads and writes the annotated fields
 * directly under their snake_case names, and the getters are hidden from it with @JsonIgnore. The
 * completeness checks decide whether enough fields are filled, optionally also demanding a birth
 * date and a phone.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import net.brineza.util.dao.DaoImpl;
import net.brineza.util.dao.entity.DbEntity;
import net.brineza.util.Utils;

@DatabaseTable(daoClass = DaoImpl.class, tableName = "Address")
public class Address extends DbEntity implements Cloneable {

    /**
     * Each constant is also the columnName of its field below, so changing one renames that
     * database column.
     */
    public static final String COL_BIRTHDAY = "birthday";
    public static final String COL_CITY = "city";
    public static final String COL_COUNTRY_ISO_CODE = "country_iso_code";
    public static final String COL_FIRST_NAME = "first_name";
    public static final String COL_LAST_NAME = "last_name";
    public static final String COL_PHONE = "phone";
    public static final String COL_POSTAL_CODE = "postal_code";
    public static final String COL_STREET = "street";
    public static final String COL_TITLE = "title";

    /**
     * Serialized as a date-only string such as 1990-04-17, so any time of day held in the Date is
     * dropped in JSON; birthday is the one column kept out of the unique combination.
     */
    @JsonFormat(pattern = "yyyy-MM-dd", shape = JsonFormat.Shape.STRING)
    @JsonProperty("birthday")
    @DatabaseField(canBeNull = true, columnName = COL_BIRTHDAY)
    private Date m_birthDate;

    /**
     * Every field marked uniqueCombo, from city through title, joins one combined uniqueness
     * constraint, so two rows may share a city but not all eight of these values at once.
     */
    @JsonProperty("city")
    @DatabaseField(canBeNull = true, columnName = COL_CITY, uniqueCombo = true)
    private String m_city;

    @JsonProperty("country_iso_code")
    @DatabaseField(canBeNull = true, columnName = COL_COUNTRY_ISO_CODE, uniqueCombo = true)
    private String m_countryIsoCode;

    @JsonProperty("first_name")
    @DatabaseField(canBeNull = true, columnName = COL_FIRST_NAME, uniqueCombo = true)
    private String m_firstName;

    @JsonProperty("last_name")
    @DatabaseField(canBeNull = true, columnName = COL_LAST_NAME, uniqueCombo = true)
    private String m_lastName;

    @JsonProperty("phone")
    @DatabaseField(canBeNull = true, columnName = COL_PHONE, uniqueCombo = true)
    private String m_phone;

    @JsonProperty("postal_code")
    @DatabaseField(canBeNull = true, columnName = COL_POSTAL_CODE, uniqueCombo = true)
    private String m_postalCode;

    @JsonProperty("street")
    @DatabaseField(canBeNull = true, columnName = COL_STREET, uniqueCombo = true)
    private String m_street;

    @JsonProperty("title")
    @DatabaseField(canBeNull = true, columnName = COL_TITLE, uniqueCombo = true)
    private Title m_title;

    @Override
    public final Address clone() {
        try {
            return (Address) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot be reached while the class implements Cloneable; rethrowing unchecked keeps
            // clone free of a throws clause.
            throw new RuntimeException("clone was not supported although Cloneable is implemented");
        }
    }

    @JsonIgnore
    public Date getBirthDate() {
        return m_birthDate;
    }

    @JsonIgnore
    public String getCity() {
        return m_city;
    }

    @JsonIgnore
    public String getCountryIsoCode() {
        return m_countryIsoCode;
    }

    @JsonIgnore
    public String getFirstName() {
        return m_firstName;
    }

    @JsonIgnore
    public String getLastName() {
        return m_lastName;
    }

    @JsonIgnore
    public String getPhone() {
        return m_phone;
    }

    @JsonIgnore
    public String getPostalCode() {
        return m_postalCode;
    }

    @JsonIgnore
    public String getStreet() {
        return m_street;
    }

    @JsonIgnore
    public Title getTitle() {
        return m_title;
    }

    /**
     * Same as isComplete(false, false): only the six name and location fields are checked.
     */
    @JsonIgnore
    public boolean isComplete() {
        return isComplete(false, false);
    }

    // Birth date and phone are only checked when the caller requires them.
    @JsonIgnore
    public boolean isComplete(final boolean _birthDateRequired, final boolean _phoneRequired) {
        // The six name and location fields go to Utils.noneEmpty, and title is never checked.
        // Example: with those six set, a null birth date and an empty phone, isComplete(true,
        // false) and isComplete(false, true) are both false while isComplete(false, false) is
        // true. A phone of only spaces passes, as only its length is tested.
        return Utils.noneEmpty(m_firstName, m_lastName, m_city, m_street, m_countryIsoCode, m_postalCode) &&
                (!_birthDateRequired || m_birthDate != null) &&
                (!_phoneRequired || (m_phone != null && m_phone.length() > 0));
    }

    public void setBirthDate(final Date _value) {
        m_birthDate = _value;
    }

    public void setCity(final String _value) {
        m_city = _value;
    }

    public void setCountryIsoCode(final String _value) {
        m_countryIsoCode = _value;
    }

    public void setFirstName(final String _value) {
        m_firstName = _value;
    }

    public void setLastName(final String _value) {
        m_lastName = _value;
    }

    public void setPhone(final String _value) {
        m_phone = _value;
    }

    public void setPostalCode(final String _value) {
        m_postalCode = _value;
    }

    public void setStreet(final String _value) {
        m_street = _value;
    }

    public void setTitle(final Title _title) {
        m_title = _title;
    }

    @Override
    public String toString() {
        // Birth date and title are left out of this text.
        return "Address{" +
                "m_dbId=" + m_dbId +
                ", m_city='" + m_city + '\'' +
                ", m_firstName='" + m_firstName + '\'' +
                ", m_lastName='" + m_lastName + '\'' +
                ", m_countryIsoCode='" + m_countryIsoCode + '\'' +
                ", m_street='" + m_street + '\'' +
                ", m_postalCode='" + m_postalCode + '\'' +
                ", m_phone='" + m_phone + '\'' +
                '}';
    }

    public enum Title {
        Mr(0, "Mr"),
        Ms(1, "Ms");

        private int m_index;
        private String m_text;

        Title(final int _index, final String _text) {
            m_index = _index;
            m_text = _text;
        }

        public int index() {
            return m_index;
        }

        @JsonValue
        public String text() {
            return m_text;
        }

        @Override
        public String toString() {
            return text();
        }
    }

}
