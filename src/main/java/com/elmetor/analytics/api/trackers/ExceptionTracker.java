package com.elmetor.analytics.api.trackers;

/**
 * Tracker of type Exception; the value given is its unique identifier.
 */
public class ExceptionTracker extends AnalyticsTracker {

    public ExceptionTracker(final String value) {
        super(AnalyticsTrackerType.EXCEPTION, value);
    }
}
