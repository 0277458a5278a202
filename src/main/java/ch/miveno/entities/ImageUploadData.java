/*
 * Carries the key, policy and signature received as JSON. It has no table annotation, so it is not
 * stored as a row.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import net.brineza.util.dao.entity.DbEntity;

public class ImageUploadData extends DbEntity {

    @JsonProperty("key")
    private String m_key;
    @JsonProperty("policy")
    private String m_policy;
    @JsonProperty("signature")
    private String m_signature;

    /**
     * The getters are JsonIgnore, while the fields keep their JsonProperty keys.
     */
    @JsonIgnore
    public String getKey() {
        return m_key;
    }

    @JsonIgnore
    public String getPolicy() {
        return m_policy;
    }

    @JsonIgnore
    public String getSignature() {
        return m_signature;
    }

    public void setKey(String key) {
        m_key = key;
    }

    public void setPolicy(String policy) {
        m_policy = policy;
    }

    public void setSignature(String signature) {
        m_signature = signature;
    }
}
