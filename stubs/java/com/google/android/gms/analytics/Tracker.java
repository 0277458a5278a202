/*
 * Stand-in for Google Analytics' tracker (play-services-analytics is not served here), with only
 * the members the app calls: keeps the fields set on it and records each hit, with those fields,
 * in the log (tag "Analytics"). Sends nothing.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private final Map<String, String> fields = new TreeMap<>();

    Tracker(String propertyId) {
        fields.put("&tid", propertyId);
    }

    /** Session timeout in seconds; with nothing sent there are no sessions. */
    public void setSessionTimeout(long seconds) {
    }

    /**
     * A tracker switch that the app turns off; the call does not tell which one. With nothing sent
     * it changes nothing.
     */
    public void a(boolean enabled) {
    }

    /** The screen name that later hits carry. */
    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    /** Sets a field that later hits carry; null removes it. */
    public void set(String key, String value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    /** Records a hit made by a builder of HitBuilders. */
    public void send(Map<String, String> hit) {
        Map<String, String> record = new TreeMap<>(fields);
        record.putAll(hit);
        Log.i("Analytics", record.toString());
    }
}
