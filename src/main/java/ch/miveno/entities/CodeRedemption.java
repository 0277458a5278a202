/*
 * Holds a code with its Type plus a CardUnit and an InstantPrizeCard, mapped only to JSON through
 * the annotated fields, since the class has no DatabaseTable annotation even though it extends
 * DbEntity.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import net.brineza.util.dao.entity.DbEntity;

public class CodeRedemption extends DbEntity {

    @JsonProperty("code")
    private String m_code;

    @JsonProperty("card_unit")
    private CardUnit m_cardUnit;

    @JsonProperty("instant_prize_card")
    private InstantPrizeCard m_instantPrizeCard;

    @JsonProperty("type")
    private Type m_type;

    public CardUnit getCardUnit() {
        return m_cardUnit;
    }

    public String getCode() {
        return m_code;
    }

    public InstantPrizeCard getInstantPrizeCard() {
        return m_instantPrizeCard;
    }

    public Type getType() {
        return m_type;
    }

    public void setCardUnit(CardUnit m_cardUnit) {
        this.m_cardUnit = m_cardUnit;
    }

    public void setCode(String m_code) {
        this.m_code = m_code;
    }

    public void setInstantPrizeCard(InstantPrizeCard m_instantPrizeCard) {
        this.m_instantPrizeCard = m_instantPrizeCard;
    }

    public void setType(Type m_type) {
        this.m_type = m_type;
    }

    public enum Type {

        CARD("card"),
        INSTANT_PRIZE("instant_prize");

        private final String m_value;

        Type(final String _value) {
            m_value = _value;
        }

        @Override
        public String toString() {
            return m_value;
        }

        @JsonValue
        public String value() {
            return m_value;
        }

    }

}
