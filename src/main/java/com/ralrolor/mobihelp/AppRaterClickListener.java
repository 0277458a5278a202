/*
 * Handles the three buttons of the rating dialog that Mobihelp.showAppRater builds. Rate opens the
 * rating flow, feedback opens the feedback screen, and "not now" records the rater as done, so
 * later launches no longer show the dialog.
 */
package com.ralrolor.mobihelp;

import android.content.Context;
import android.content.DialogInterface;

import com.ralrolor.mobihelp.util.MobihelpPreferences;
import com.ralrolor.mobihelp.util.MobihelpUtils;

final class AppRaterClickListener implements DialogInterface.OnClickListener {
	
	final Context context;
	
	AppRaterClickListener(Context context) {
		this.context = context;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			MobihelpUtils.rateApp(context.getApplicationContext());
		} else if (which == DialogInterface.BUTTON_NEUTRAL) {
			Mobihelp.showFeedback(context.getApplicationContext());
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			new MobihelpPreferences(context).setRaterDone();
		}
	}
}
