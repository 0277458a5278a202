package com.ralrolor.mobihelp.e;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The SDK's preferences: launch count and app-rater state, the app's status as the helpdesk
 * server last reported it, and this device's requester id.
 */
public class ae {

	static final String REQUESTER_ID = "requester_id";

	final SharedPreferences a;

	public ae(Context context) {
		a = context.getSharedPreferences("mobihelp", Context.MODE_PRIVATE);
	}

	/** Stores the app status fetched from the server at init. */
	public void a(JSONObject app) {
		a.edit().putBoolean("account_suspended", app.optBoolean("account_suspended"))
				.putBoolean("app_deleted", app.optBoolean("app_deleted"))
				.putInt("rating_interval", app.optInt("rating_interval")).apply();
	}

	public boolean v() {
		return a.getBoolean("account_suspended", false);
	}

	public boolean u() {
		return a.getBoolean("app_deleted", false);
	}

	/** Counts one launch. */
	public void o() {
		a.edit().putInt("launch_count", n() + 1).apply();
	}

	public int n() {
		return a.getInt("launch_count", 0);
	}

	/** Every how many launches the rater is offered; 0 turns it off. */
	public int s() {
		return a.getInt("rating_interval", 0);
	}

	/** True once the user rated the app or declined the rater. */
	public boolean q() {
		return a.getBoolean("rater_done", false);
	}

	public void r() {
		a.edit().putBoolean("rater_done", true).apply();
	}

	/** The id under which this device's tickets are filed; aa.k creates it. */
	public String w() {
		return a.getString(REQUESTER_ID, null);
	}
}
