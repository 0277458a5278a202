/*
 * Stand-in for Google Analytics' tracker under the short name the app calls: keeps the fields set
 * on it and records each hit, with those fields, in the log (tag "Analytics"). Sends nothing.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class d_2 {

    private final Map<String, String> fields = new TreeMap<>();

    d_2(String propertyId) {
        fields.put("&tid", propertyId);
    }

    /** Session timeout in seconds; with nothing sent there are no sessions. */
    public void a(long seconds) {
    }

    /** A tracker switch that the app turns off; with nothing sent it changes nothing. */
    public void a(boolean enabled) {
    }

    /** The screen name that later hits carry. */
    public void a(String screenName) {
        a("&cd", screenName);
    }

    /** Sets a field that later hits carry; null removes it. */
    public void a(String key, String value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    /** Records a hit made by a builder of b_2. */
    public void a(Map<String, String> hit) {
        Map<String, String> record = new TreeMap<>(fields);
        record.putAll(hit);
        Log.i("Analytics", record.toString());
    }
}
