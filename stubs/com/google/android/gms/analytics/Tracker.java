/*
 * Stand-in for the Google Analytics tracker (see GoogleAnalytics): keeps the hits it is given.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;
    private final Map<String, String> params = new HashMap<>();
    public final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        params.put("&tid", trackingId);
    }

    /** Turns advertising id collection on or off. */
    public void enableAdvertisingIdCollection(boolean enabled) {
        params.put("&aip", enabled ? "0" : "1");
    }

    public void setSampleRate(double percent) {
        params.put("&sf", String.valueOf(percent));
    }

    public void setSessionTimeout(long seconds) {
        params.put("&st", String.valueOf(seconds));
    }

    public void send(Map<String, String> hit) {
        if (analytics.appOptOut || analytics.dryRun) {
            return;
        }
        Map<String, String> copy = new HashMap<>(params);
        copy.putAll(hit);
        hits.add(copy);
    }
}
