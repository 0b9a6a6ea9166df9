/*
 * Fallback setter that adds a field as a raw key/value pair when the event type is one of the two
 * types it knows.
 */
package com.zenrivio.report.analytics;

import com.elmetor.analytics.api.trackers.AnalyticsTracker;
import com.elmetor.analytics.api.trackers.RawTracker;
import com.elmetor.analytics.framework.BaseEvent;

final class DirectTrackerSetter implements TrackerSetter {
    public final static TrackerSetter INSTANCE = new DirectTrackerSetter();

    private DirectTrackerSetter() {}

    @Override
    public void setValue(BaseEvent tracker, String key, String value) {
        // AnalyticsTracker is tested first. An event that is neither an AnalyticsTracker nor a
        // RawTracker gets nothing, so the field is dropped without an error.
        if (tracker instanceof AnalyticsTracker) {
            ((AnalyticsTracker)tracker).add(key , value);
        }
        else if (tracker instanceof RawTracker) {
            ((RawTracker)tracker).add(key, value);
        }
    }

}
