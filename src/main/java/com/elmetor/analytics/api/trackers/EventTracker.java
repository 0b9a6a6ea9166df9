package com.elmetor.analytics.api.trackers;

/**
 * Tracker for an event; its name is the unique identifier.
 */
public class EventTracker extends AnalyticsTracker {

    public EventTracker(final String name) {
        super(AnalyticsTrackerType.EVENT, name);
    }

    public EventTracker category(final String value) {
        add("Event.Category", value);
        return this;
    }

    public EventTracker action(final String value) {
        add("Event.Action", value);
        return this;
    }

    public EventTracker label(final String value) {
        add("Event.Label", value);
        return this;
    }

    public EventTracker value(final int value) {
        add("Event.Value", String.valueOf(value));
        return this;
    }
}
