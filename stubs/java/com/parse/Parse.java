/*
 * Stand-in for the Parse SDK (com.parse), whose push server can't be had here: only what the app
 * calls. See PushService for how a push reaches the app.
 */
package com.parse;

import android.content.Context;

public class Parse {

    /** With no Parse server to sign in to, the keys are not used. */
    public static void initialize(Context context, String applicationId, String clientKey) {
    }
}
