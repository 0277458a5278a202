/*
 * Holds a partner link reply read from JSON: a code, a credit count, the link data under data, and
 * a URL. Every accessor is hidden from Jackson, so binding goes straight through the annotated
 * fields.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PartnerLinkResponse {

	@JsonProperty("code")
	private String m_code;
	/**
	 * Primitive int, so a reply without credits leaves this at 0.
	 */
	@JsonProperty("credits")
	private int m_credits;
	@JsonProperty("data")
	private PartnerLinkData m_partnerLinkData;
	@JsonProperty("url")
	private String m_url;

	public PartnerLinkResponse() {
	}

	@JsonIgnore
	public String getCode() {
		return m_code;
	}

	@JsonIgnore
	public int getCredits() {
		return m_credits;
	}

	@JsonIgnore
	public PartnerLinkData getPartnerLinkData() {
		return m_partnerLinkData;
	}

	@JsonIgnore
	public String getUrl() {
		return m_url;
	}

	@JsonIgnore
	public void setCode(String code) {
		m_code = code;
	}

	@JsonIgnore
	public void setCredits(int credits) {
		m_credits = credits;
	}

	@JsonIgnore
	public void setPartnerLinkData(PartnerLinkData partnerLinkData) {
		m_partnerLinkData = partnerLinkData;
	}

	@JsonIgnore
	public void setUrl(String url) {
		m_url = url;
	}
}
