/*
 * Wraps partner link data under a top-level data key, so the body reads {"data":{...}}.
 * PartnerLinkData.asRequest creates it.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PartnerLinkRequest {

	@JsonProperty("data")
	private final PartnerLinkData m_partnerLinkData;

	public PartnerLinkRequest(PartnerLinkData partnerLinkData) {
		m_partnerLinkData = partnerLinkData;
	}

	@JsonIgnore
	public PartnerLinkData getPartnerLinkData() {
		return m_partnerLinkData;
	}
}
