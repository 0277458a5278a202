package com.ralrolor.mobihelp.e;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ralrolor.mobihelp.activity.FeedbackActivity;

/**
 * Opens the SDK's screen: the whole support screen, or the feedback form alone.
 */
public class j {

	private final Context context;
	private boolean feedbackOnly;

	public j(Context context) {
		this.context = context;
	}

	public j a(boolean feedbackOnly) {
		this.feedbackOnly = feedbackOnly;
		return this;
	}

	public void a() {
		Intent intent = new Intent(context, FeedbackActivity.class);
		intent.putExtra("DIRECT_FEEDBACK_ONLY", feedbackOnly);
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
