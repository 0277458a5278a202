/*
 * Static entry point for the SDK. init validates the config, creates the shared preferences,
 * counts the launch and may show the rating dialog, ensures a requester id, logs the account
 * state, checks permissions and then starts the service and sync. showSupport, showFeedback and
 * showAppRater open screens on request. The prefs field is shared with trackLaunch and is assigned
 * in init before that call.
 */
package com.ralrolor.mobihelp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.ralrolor.mobihelp.activity.FeedbackActivity;
import com.ralrolor.mobihelp.activity.SupportScreen;
import com.ralrolor.mobihelp.exception.MissingPermissionException;
import com.ralrolor.mobihelp.model.AccountStatus;
import com.ralrolor.mobihelp.service.HelpdeskClient;
import com.ralrolor.mobihelp.service.HelpdeskSync;
import com.ralrolor.mobihelp.service.MobihelpService;
import com.ralrolor.mobihelp.util.MobihelpPreferences;
import com.ralrolor.mobihelp.util.MobihelpUtils;

public class Mobihelp {

	/**
	 * Process-wide state set by init; each further call to init replaces both instances.
	 */
	private static HelpdeskSync sync;
	private static MobihelpPreferences prefs;

	/**
	 * Shows the support screen.
	 */
	public static final void showSupport(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("showSupport() requires a valid context");
		}
		
		new SupportScreen(context).feedbackOnly(false).show();
	}

	/**
	 * This method initializes the Mobihelp sdk with the desired config
	 */
	public static final void init(Context context, MobihelpConfig config) {
		if (context == null) {
			throw new IllegalArgumentException("Mobihelp.init() requires a valid context");
		}

		validateConfig(context, config);
		// Assigned before trackLaunch, so that method's null check finds this instance and does
		// not create another.
		prefs = new MobihelpPreferences(context);
		trackLaunch(context);
		MobihelpUtils.ensureRequesterId(context);

		// A suspended account or deleted app only produces a warning; init carries on and still
		// starts the service.
		if (prefs.isAccountSuspended()) {
			Log.w("MOBIHELP", AccountStatus.ACCOUNT_SUSPENDED.getMessage());
		} else if (prefs.isAppDeleted()) {
			Log.w("MOBIHELP", AccountStatus.APP_DELETED.getMessage());
		}

		// A missing permission is logged and does not stop initialisation.
		try {
			MobihelpUtils.checkPermissions(context);
		} catch (MissingPermissionException e) {
			Log.e("MOBIHELP_WARNING", "Permission required for Mobihelp is missing!", e);
		}
		MobihelpService.start(context, new HelpdeskClient(config));
		sync = HelpdeskSync.from(context);

	}

	/**
	 * This method shows the feedback screen alone
	 */
	public static final void showFeedback(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("showFeedback() requires a valid context");
		}

		Intent intent = new Intent(context, FeedbackActivity.class);
		intent.putExtra("DIRECT_FEEDBACK_ONLY", true);
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK; the rating listener passes an application context and so takes
		// this path.
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	private static void validateConfig(Context context, MobihelpConfig config) {
		if (config == null) {
			throw new IllegalArgumentException("Mobihelp.init() requires a valid MobihelpConfig instance");
		}
		if (config.getDomain() == null || config.getDomain().isEmpty()) {
			throw new IllegalArgumentException("Mobihelp.init() requires a valid MobihelpConfig instance (Domain information is missing !)");
		}
		if (config.getAppId() == null || config.getAppId().isEmpty()) {
			throw new IllegalArgumentException("Mobihelp.init() requires a valid MobihelpConfig instance (AppId is missing !)");
		}
		if (config.getAppSecret() == null || config.getAppSecret().isEmpty()) {
			throw new IllegalArgumentException("Mobihelp.init() requires a valid MobihelpConfig instance (AppSecret is missing !)");
		}
		if (!config.getDomain().startsWith("http://") && !config.getDomain().startsWith("https://")) {
			Toast.makeText(context, "Warning ! Domain name in the Mobihelp config is missing protocol information", Toast.LENGTH_LONG).show();
		}
	}

	public static void showAppRater(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("showAppRater() requires a valid context");
		}
		// The dialog needs an Activity context; any other context only logs, and the message names
		// init() because trackLaunch calls this method from init.
		if (!(context instanceof Activity)) {
			Log.w("MOBIHELP_WARNING", "Mobihelp.init() was invoked with a non Activity Context");
		} else {
			AppRaterClickListener listener = new AppRaterClickListener(context);
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			// All three buttons share one listener, which tells them apart by the button id it
			// receives.
			alertDialog.setTitle(R.string.mobihelp_rating_dialog_title).setMessage(R.string.mobihelp_rating_dialog_text).setPositiveButton(R.string.mobihelp_rating_dialog_rate_button, listener)
					.setNeutralButton(R.string.mobihelp_rating_dialog_feedback_button, listener).setNegativeButton(R.string.mobihelp_rating_dialog_not_now_button, listener);
			alertDialog.create().show();
		}
	}

	/**
	 * Runs inside init, so with an Activity context the rating dialog can appear during
	 * initialisation.
	 */
	private static void trackLaunch(Context context) {
		if (prefs == null) {
			prefs = new MobihelpPreferences(context);
		}

		prefs.countLaunch();
		// The getRatingInterval() > 0 check prevents a modulo by zero. Example: with an interval of 5 the rater is
		// considered when the launch count is 5, 10, 15 and so on, and then only if isRaterDone() is false.
		if (prefs.getRatingInterval() > 0 && prefs.getLaunchCount() % prefs.getRatingInterval() == 0) {
			if (!prefs.isRaterDone()) {
				showAppRater(context);
			}
		}
	}
}
