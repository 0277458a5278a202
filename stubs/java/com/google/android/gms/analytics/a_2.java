/*
 * Stand-in for Google Analytics (play-services-analytics) under the short names the app calls:
 * the entry point that makes trackers. The trackers record hits in the log and send nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class a_2 {

    private static a_2 instance;

    /** The one instance for the app. */
    public static synchronized a_2 a(Context context) {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    /** A tracker for the given property id. */
    public d_2 a(String propertyId) {
        return new d_2(propertyId);
    }
}
