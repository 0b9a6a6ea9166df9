/*
 * Reports the discovery page as a screen view through Track.screen rather than Track.event. The
 * one enum value selects it. placementId becomes the trigger and reference becomes label1, both
 * read when trackAction runs.
 */
package com.zenrivio.admediation.analytics;

import com.elmetor.analytics.api.Track;

public class GeneralAnalytics {

    public enum GeneralAnalyticsAction {
        DISCOVERGYPAGE
    }

    private String placementId;
    private GeneralAnalyticsAction action;
    private String reference;

    public GeneralAnalytics(GeneralAnalyticsAction action) {
        this.action = action;
    }

    private void trackDiscoveryScreen() {

        Track.screen("Monetization - Content - Discovery Page")
                .trigger(placementId)
                .userInitiated()
                .desired(true)
                .add("Ads.Engine.Version","4.1")
                .label1(reference)
                .feature("Monetization")
                .finish();

    }

    public void trackAction() {
        switch (action) {
            case DISCOVERGYPAGE:
                // Any exception from building the screen view is discarded, so a failed report
                // does not interrupt the caller.
                try {
                    trackDiscoveryScreen();
                } catch (Exception e) {

                }
                break;
            default:
                break;
        }
    }




    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }
}
