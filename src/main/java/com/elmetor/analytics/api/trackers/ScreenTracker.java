package com.elmetor.analytics.api.trackers;

/**
 * Tracker of a screen view; the value is both its unique identifier and the screen name.
 */
public class ScreenTracker extends AnalyticsTracker {

    public ScreenTracker(final String value) {
        super(AnalyticsTrackerType.SCREEN, value);
        add(com.elmetor.analytics.api.Keys.SCREEN.value, value);
    }
}
