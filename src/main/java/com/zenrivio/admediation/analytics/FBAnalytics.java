/*
 * Reports ad requests, failures and loads under event names and a label fixed in the code. The
 * constructor fixes which of the three is reported. The setters store placement, network, failure
 * reason and value, and trackAction builds the one event for the chosen step from them. Each build
 * runs inside a try that discards any exception it throws.
 */
package com.zenrivio.admediation.analytics;

import com.elmetor.analytics.api.Track;

public class FBAnalytics {
    public enum FBAnalyticsAction {
        ADS_FACEBOOK_REQUEST,
        ADS_FACEBOOK_FAILURE,
        ADS_FACEBOOK_ONADLOADED
    }
    private FBAnalyticsAction action;
    private String placementId;
    private String network;
    private long adValue;
    private String failureReason;

    public FBAnalytics(FBAnalyticsAction action) {
        this.action = action;
    }
    private void trackRequest() {


        // The request event uses placementId only as the trigger and sends no value, network or
        // failure reason.
        Track.event("ads_facebook_request")
                .category("Ads")
                .action("Ad Requested")
                .label("Facebook")
                .trigger(placementId)
                .interactive(false)
                .add("Ads.Engine.Version", "4.1")
                .add("Ads.FAN.Version", "4.22.1")
                .feature("Monetization")
                .finish();




    }

    private void trackFailure() {


        // adValue passes through an int cast that keeps only the low 32 bits; failureReason
        // becomes label1.
        Track.event("ads_facebook_failure")
                .category("Ads")
                .action("Ad Request Failed")
                .label("Facebook")
                .value((int)adValue)
                .add("Ads.Engine.Version", "4.1")
                .add("Ads.FAN.Version", "4.22.1")
                .interactive(false)
                .trigger(placementId)
                .label1(failureReason)
                .feature("Monetization")
                .finish();
    }

    private void trackLoaded() {

        // Only the loaded event adds placement ID, network and ad type as attributes.
        Track.event("ads_facebook_on_ad_loaded")
                .category("Ads")
                .action("Ad Successfully Loaded")
                .label("Facebook")
                .value((int)adValue)
                .add("Ads.Engine.Version", "4.1")
                .add("Ads.FAN.Version", "4.22.1")
                .add("Ads.Placement.ID", placementId)
                .add("Ads.Network",network)
                .add("Ads.Type","Native")
                .interactive(false)
                .trigger(placementId)
                .feature("Monetization")
                .finish();
    }

    public void trackAction() {
        // The switch itself sits outside the try blocks, so a null action still throws
        // NullPointerException to the caller.
        switch (action) {
            case ADS_FACEBOOK_REQUEST:
                try {
                    trackRequest();
                } catch (Exception e) {

                }
                break;
            case ADS_FACEBOOK_FAILURE:
                try {
                    trackFailure();
                } catch (Exception e) {

                }
                break;
            case ADS_FACEBOOK_ONADLOADED:
                try {
                    trackLoaded();
                } catch (Exception e) {

                }
                break;
            default:
                break;
        }
    }

    public void setAdValue(long adValue) {
        this.adValue = adValue;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }
    /**
     * Read only by the loaded event.
     */
    public void setNetwork(String network) {
        this.network = network;
    }
}
