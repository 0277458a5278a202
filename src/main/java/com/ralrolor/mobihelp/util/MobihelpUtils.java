/*
 * Static setup helpers around MobihelpPreferences. ensureRequesterId writes a random UUID only
 * when no id is stored yet. rateApp marks the rater done and then opens the store page.
 * checkPermissions compares the manifest's requested permissions against a fixed list of two.
 */
package com.ralrolor.mobihelp.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ralrolor.mobihelp.exception.MissingPermissionException;

import java.util.Arrays;
import java.util.UUID;

public final class MobihelpUtils {

	/**
	 * Checked in this order; the first one missing from the manifest decides the exception
	 * message.
	 */
	private static final String[] PERMISSIONS = { "android.permission.INTERNET",
			"android.permission.ACCESS_NETWORK_STATE" };

	private MobihelpUtils() {
	}

	/** Opens the app's page in the store. */
	public static void rateApp(Context context) {
		// The flag is written before startActivity, so it is already set even if launching the
		// store page throws.
		new MobihelpPreferences(context).setRaterDone();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		// Required when the context is not an Activity, such as the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Gives this device a requester id for its tickets, once. */
	public static void ensureRequesterId(Context context) {
		MobihelpPreferences preferences = new MobihelpPreferences(context);
		if (preferences.getRequesterId() == null) {
			// Writes through the package-private prefs field, under the same key that
			// getRequesterId reads. apply updates the in-memory value at once, so an immediate
			// getRequesterId sees it.
			preferences.prefs.edit().putString(MobihelpPreferences.REQUESTER_ID, UUID.randomUUID().toString()).apply();
		}
	}

	/** Throws when the app's manifest does not request a permission the SDK needs. */
	public static void checkPermissions(Context context) throws MissingPermissionException {
		String[] requested;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS);
			// An app that requests no permissions gives null here; it is treated as an empty list,
			// so the first required permission throws.
			requested = info.requestedPermissions != null ? info.requestedPermissions : new String[0];
		} catch (PackageManager.NameNotFoundException e) {
			throw new MissingPermissionException(e.getMessage());
		}
		for (String permission : PERMISSIONS) {
			if (!Arrays.asList(requested).contains(permission)) {
				throw new MissingPermissionException(permission + " is not requested in AndroidManifest.xml");
			}
		}
	}
}
