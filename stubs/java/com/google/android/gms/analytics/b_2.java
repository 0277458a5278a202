/*
 * Stand-in for Google Analytics' hit builders under the short names the app calls: a_2 makes a
 * screen view hit, b_3 an event hit, each as the map of its parameters that the tracker d_2
 * records.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class b_2 {

    /** Screen view hit. */
    public static class a_2 {

        public Map<String, String> a() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }

    /** Event hit: category, action, label and an optional value. */
    public static class b_3 {

        private final Map<String, String> hit = new HashMap<>();

        public b_3() {
            hit.put("&t", "event");
        }

        public b_3 a(String category) {
            hit.put("&ec", category);
            return this;
        }

        public b_3 b(String action) {
            hit.put("&ea", action);
            return this;
        }

        public b_3 c(String label) {
            hit.put("&el", label);
            return this;
        }

        public b_3 a(long value) {
            hit.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> a() {
            return new HashMap<>(hit);
        }
    }
}
