/*
 * Builds the JSON body of a partner link: a friend's server id under become_friend_with and, when
 * a card unit is given, that card's number and deal id under gift_card. For example, id 5 with no
 * card serialises as {"become_friend_with":{"id":5}}. asRequest wraps the data for sending.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PartnerLinkData {

	public static class BecomeFriendsWithContainer {

		@JsonProperty("id")
		public long userServerId;
	}

	public static class GiftCardContainer {

		@JsonProperty("number")
		public int cardNumber;

		@JsonProperty("deal_id")
		public long dealServerId;

		public GiftCardContainer() {
		}

		public GiftCardContainer(CardUnit cardUnit) {
			dealServerId = cardUnit.getDealServerId();
			cardNumber = cardUnit.getNumber();
		}
	}

	@JsonProperty("become_friend_with")
	private final BecomeFriendsWithContainer m_becomeFriendsWithContainer = new BecomeFriendsWithContainer();

	@JsonProperty("gift_card")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private GiftCardContainer m_giftCardContainer;

	public PartnerLinkData() {
	}

	public PartnerLinkData(long serverId, CardUnit cardUnit) {
		setFriendServerId(serverId);
		setCardUnit(cardUnit);
	}

	@JsonIgnore
	public PartnerLinkRequest asRequest() {
		return new PartnerLinkRequest(this);
	}

	@JsonIgnore
	public long getFriendServerId() {
		return m_becomeFriendsWithContainer.userServerId;
	}

	/**
	 * Null clears the gift card, and NON_NULL then drops it from the JSON.
	 */
	@JsonIgnore
	public void setCardUnit(CardUnit cardUnit) {
		m_giftCardContainer = cardUnit != null ? new GiftCardContainer(cardUnit) : null;
	}

	@JsonIgnore
	public void setFriendServerId(long friendServerId) {
		m_becomeFriendsWithContainer.userServerId = friendServerId;
	}
}
