/*
 * Reports one direct-ad lifecycle step (a request, a load or a failure) through the Track event
 * builder. The constructor fixes the step. The caller then fills in the fields that step reads
 * through the setters and calls trackAction, which builds one event from the field values current
 * at that moment. Fields never set are passed on as null, or 0 for adValue. Calling trackAction
 * again after changing a setter builds a new event from the changed values.
 */
package com.zenrivio.admediation.analytics;

import com.elmetor.analytics.api.Track;

public class DirectAdAnalytics {
    /**
     * Picks which private track method trackAction runs; no setter changes it after construction.
     */
    public enum DirectAdAnalyticsAction {
        AD_REQUEST,
        AD_LOADED,
        AD_FAILURE;
    }

    private DirectAdAnalyticsAction action;
    private String placementId;
    private String offer;
    private String layout;
    private String failureReason;
    private String network;
    /**
     * Stored as long but handed to value() through an int cast, which keeps only the low 32 bits:
     * 5000000000 becomes 705032704.
     */
    private long adValue;

    public DirectAdAnalytics(DirectAdAnalyticsAction action) {
        this.action = action;
    }

    private void trackRequest() {


        // The request event sends no value; placement, network, offer and layout become
        // attributes, so they must be set before trackAction to appear.
        Track.event("ads_direct_request")
                .category("Ads")
                .action("Ad Requested")
                .label("Direct")
                .trigger(placementId)
                .interactive(false)
                .add("Ads.Engine.Version", "4.1")
                .add("Ads.Firebase.Version", "9.6.1")
                .add("Ads.Placement.ID",placementId)
                .add("Ads.Network",network)
                .add("Ads.Type","Native")
                .add("Ads.Offer",offer)
                .add("Ads.Display.Layout",layout)
                .feature("Monetization")
                .finish();

    }

    private void trackLoaded() {
        // Same attributes as the request event, plus adValue as the event value.
        Track.event("ads_direct_on_ad_loaded")
                .category("Ads")
                .value((int) adValue)
                .action("Ad Successfully Loaded")
                .label("Direct")
                .trigger(placementId)
                .interactive(false)
                .add("Ads.Engine.Version", "4.1")
                .add("Ads.Firebase.Version", "9.6.1")
                .add("Ads.Placement.ID",placementId)
                .add("Ads.Network",network)
                .add("Ads.Type","Native")
                .add("Ads.Offer",offer)
                .add("Ads.Display.Layout",layout)
                .feature("Monetization")
                .finish();
    }

    private void trackFailure() {


        // The failure event carries failureReason as label1 and has no placement, network, type or
        // layout attributes; placementId appears only as the trigger.
        Track.event("ads_direct_failure")
                .category("Ads")
                .value((int)adValue)
                .label("Direct")
                .action("Ad Request Failed")
                .interactive(false)
                .add("Ads.Engine.Version", "4.1")
                .add("Ads.Firebase.Version","9.6.1")
                .trigger(placementId)
                .add("Ads.Offer", offer)
                .label1(failureReason)
                .feature("Monetization")
                .finish();
    }

    public void trackAction() {
        // Nothing here catches exceptions, so anything thrown while building the event reaches the
        // caller, and a null action makes the switch throw NullPointerException.
        switch (action) {
            case AD_REQUEST:
                trackRequest();
                break;
            case AD_LOADED:
                trackLoaded();
                break;
            case AD_FAILURE:
                trackFailure();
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

    public void setOffer(String offer) {
        this.offer = offer;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public void setNetwork(String network) {
        this.network = network;
    }
}
