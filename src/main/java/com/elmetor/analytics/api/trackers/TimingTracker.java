package com.elmetor.analytics.api.trackers;

/**
 * Tracker of type Timing; the value given is its unique identifier.
 */
public class TimingTracker extends AnalyticsTracker {

    public TimingTracker(final String value) {
        super(AnalyticsTrackerType.TIMING, value);
    }
}
