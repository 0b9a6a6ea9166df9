package com.elmetor.analytics.api.trackers;

/**
 * Tracker of type Campaign; the value given is its unique identifier.
 */
public class CampaignTracker extends AnalyticsTracker {

    public CampaignTracker(final String value) {
        super(AnalyticsTrackerType.CAMPAIGN, value);
    }
}
