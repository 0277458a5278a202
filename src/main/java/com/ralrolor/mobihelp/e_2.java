package com.ralrolor.mobihelp;

import android.content.Context;
import android.content.DialogInterface;

import com.ralrolor.mobihelp.util.MobihelpUtils;
import com.ralrolor.mobihelp.util.MobihelpPreferences;

final class e_2 implements DialogInterface.OnClickListener {
	
	final Context a;
	
	e_2(Context context) {
		this.a = context;
	}
	
	/**
	 * The buttons are the rate, feedback and not-now buttons set in showAppRater. Feedback gets
	 * the application context, so showFeedback adds FLAG_ACTIVITY_NEW_TASK.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			MobihelpUtils.rateApp(a.getApplicationContext());
		} else if (which == DialogInterface.BUTTON_NEUTRAL) {
			Mobihelp.showFeedback(a.getApplicationContext());
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			new MobihelpPreferences(a).setRaterDone();
		}
	}
}
