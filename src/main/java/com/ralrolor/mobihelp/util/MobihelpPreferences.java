package com.ralrolor.mobihelp.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The SDK's preferences: launch count and app-rater state, the app's status as the helpdesk
 * server last reported it, and this device's requester id.
 */
public class MobihelpPreferences {

	static final String REQUESTER_ID = "requester_id";

	final SharedPreferences prefs;

	public MobihelpPreferences(Context context) {
		prefs = context.getSharedPreferences("mobihelp", Context.MODE_PRIVATE);
	}

	/** Stores the app status fetched from the server at init. */
	public void saveAppStatus(JSONObject app) {
		prefs.edit().putBoolean("account_suspended", app.optBoolean("account_suspended"))
				.putBoolean("app_deleted", app.optBoolean("app_deleted"))
				.putInt("rating_interval", app.optInt("rating_interval")).apply();
	}

	public boolean isAccountSuspended() {
		return prefs.getBoolean("account_suspended", false);
	}

	public boolean isAppDeleted() {
		return prefs.getBoolean("app_deleted", false);
	}

	/** Counts one launch. */
	public void countLaunch() {
		prefs.edit().putInt("launch_count", getLaunchCount() + 1).apply();
	}

	public int getLaunchCount() {
		return prefs.getInt("launch_count", 0);
	}

	/** Every how many launches the rater is offered; 0 turns it off. */
	public int getRatingInterval() {
		return prefs.getInt("rating_interval", 0);
	}

	/** True once the user rated the app or declined the rater. */
	public boolean isRaterDone() {
		return prefs.getBoolean("rater_done", false);
	}

	public void setRaterDone() {
		prefs.edit().putBoolean("rater_done", true).apply();
	}

	/** The id under which this device's tickets are filed; MobihelpUtils.ensureRequesterId creates it. */
	public String getRequesterId() {
		return prefs.getString(REQUESTER_ID, null);
	}
}
