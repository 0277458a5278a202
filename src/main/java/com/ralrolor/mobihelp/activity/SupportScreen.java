/*
 * Builds the intent for FeedbackActivity, with the feedback-only flag set by a chained call before
 * show; the flag is false unless set.
 */
package com.ralrolor.mobihelp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Opens the SDK's screen: the whole support screen, or the feedback form alone.
 */
public class SupportScreen {

	private final Context context;
	private boolean feedbackOnly;

	public SupportScreen(Context context) {
		this.context = context;
	}

	public SupportScreen feedbackOnly(boolean feedbackOnly) {
		this.feedbackOnly = feedbackOnly;
		return this;
	}

	public void show() {
		Intent intent = new Intent(context, FeedbackActivity.class);
		intent.putExtra("DIRECT_FEEDBACK_ONLY", feedbackOnly);
		// Starting an activity from a context that is not an activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
