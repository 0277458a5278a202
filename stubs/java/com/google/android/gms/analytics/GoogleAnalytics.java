/*
 * Stand-in for Google Analytics (play-services-analytics), which is not served here: the entry
 * point that makes trackers, with only the members the app calls. The trackers record hits in the
 * log and send nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    /** The one instance for the app. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker for the given property id. */
    public Tracker newTracker(String propertyId) {
        return new Tracker(propertyId);
    }
}
