/*
 * Records one instance of an instant prize, linking it to redemption details, a user and a webview
 * URL, and maps it to both an ORMLite table and JSON. The prize link is required, while the
 * redemption info, the user and the URL may each be absent. ORMLite creates each foreign reference
 * on insert when it is unsaved and reloads it when the card is read.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.brineza.util.dao.DaoImpl;
import net.brineza.util.dao.entity.DbEntity;
import net.brineza.util.dao.entity.ServerEntity;

@DatabaseTable(tableName = "InstantPrizeCard", daoClass = DaoImpl.class)
public class InstantPrizeCard extends ServerEntity {

    public static final String COL_INSTANT_PRIZE_ID = "instant_prize_id";
    public static final String COL_REDEMPTION_INFO_ID = "redemption_info_id";
    public static final String COL_USER_DB_ID = "user_id";
	public static final String COL_WEBVIEW_URL = "webview_url";

	/**
	 * Separate table holding a redemption code, where the unique constraint stops two rows from
	 * storing the same code. The class declares no accessors, so Jackson and ORMLite read and
	 * write the code only through the annotated field.
	 */
	@DatabaseTable(tableName = "RedemptionInfo", daoClass = DaoImpl.class)
	public static class RedemptionInfo extends DbEntity {

        public static final String COL_CODE = "code";

		@DatabaseField(columnName = COL_CODE, canBeNull = true, unique = true)
		@JsonProperty("code")
		private String m_code;

	}

    /**
     * The prize column may not be null, so every stored card must point at a prize row.
     */
    @DatabaseField(columnName = COL_INSTANT_PRIZE_ID, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true,
            canBeNull = false)
    @JsonProperty("instant_prize")
    private InstantPrize m_instantPrize;
    @DatabaseField(columnName = COL_REDEMPTION_INFO_ID, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true,
            canBeNull = true)
    @JsonProperty("redemption_info")
    private RedemptionInfo m_redemptionInfo;
    @DatabaseField(columnName = COL_USER_DB_ID, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true,
            canBeNull = true)
    @JsonProperty("user")
    private User m_user;
	@DatabaseField(columnName = COL_WEBVIEW_URL, canBeNull = true)
	@JsonProperty("webview_url")
	private String m_webviewUrl;

    public InstantPrizeCard() {
    }

    public InstantPrize getInstantPrize() {
        return m_instantPrize;
    }

    public RedemptionInfo getRedemptionInfo() {
        return m_redemptionInfo;
    }

    public User getUser() {
        return m_user;
    }

	public String getWebviewUrl() {
		return m_webviewUrl;
	}

    /**
     * Replacing null with a new, unsaved InstantPrize keeps m_instantPrize non-null when it is set
     * this way, matching canBeNull = false on its column.
     */
    @JsonSetter("instant_prize")
    public void setInstantPrize(InstantPrize instantPrize) {
        m_instantPrize = instantPrize == null ? new InstantPrize() : instantPrize;
    }

    public void setRedemptionInfo(RedemptionInfo redemptionInfo) {
        m_redemptionInfo = redemptionInfo;
    }

    public void setUser(User user) {
        m_user = user;
    }

	public void setWebviewUrl(String webviewUrl) {
		m_webviewUrl = webviewUrl;
	}
}
