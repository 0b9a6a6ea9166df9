/*
 * Reports the display and the click of one first-click native ad as Track events. The constructor
 * fixes which of the two is sent. The setters store placement, reference, view type, position and
 * a label4 value, and trackAction builds the event from the values current at that call. Network,
 * offer and ad type are fixed literals rather than fields. No exception is caught here, so a
 * failure in the Track builder reaches the caller.
 */
package com.zenrivio.admediation.analytics;

import com.elmetor.analytics.api.Track;

public class FBFirstClickAnalytics {

    public enum FBFirstClickAnalyticsAction {
        FB_FIRST_CLICK_AD_CLICKED,
        FB_FIRST_CLICK_AD_DISPLAYED
    }
    private FBFirstClickAnalyticsAction action;
    private String placementId;
    private String reference;
    private String viewType;
    private String label4Value;
    private String position;


    public FBFirstClickAnalytics(FBFirstClickAnalyticsAction action) {
        this.action = action;
    }
    private void trackDisplayed() {


        // The display event is interactive but not flagged userInitiated or desired, and it does
        // not read label4Value.
        Track.event("fb_first_click_ad_displayed")
                .category("FB - First Click")
                .action("Ad Displayed")

                .trigger(placementId)
                .label1(reference)
                .interactive(true)
                .add("Ads.Engine.Version", "4.1")
                .add("Ads.FAN.Version", "4.22.1")
                .add("Ads.Placement.ID",placementId)
                .add("Ads.Network","Facebook")
                .add("Ads.Offer","FB - First Click")
                .add("Ads.Type","Native")
                .add("Ads.Display.ViewType",viewType)
                .add("Ads.Display.Position",position)
                .feature("Monetization")
                .finish();



    }

    private void trackClicked() {

        // Only the click event carries label4Value and the userInitiated and desired(true) flags;
        // its attributes are otherwise the same as the display event's.
        Track.event("fb_first_click_ad_clicked")
                .category("FB - First Click")
                .action("Ad Clicked")
                .trigger(placementId)
                .label1(reference)
                .label4(label4Value)
                .interactive(true)
                .userInitiated()
                .desired(true)
                .add("Ads.Engine.Version", "4.1")
                .add("Ads.FAN.Version", "4.22.1")
                .add("Ads.Placement.ID",placementId)
                .add("Ads.Network","Facebook")
                .add("Ads.Offer","FB - First Click")
                .add("Ads.Type","Native")
                .add("Ads.Display.ViewType",viewType)
                .add("Ads.Display.Position",position)
                .feature("Monetization")
                .finish();
    }

    public void trackAction() {
        // A null action makes this switch throw NullPointerException.
        switch (action) {
            case FB_FIRST_CLICK_AD_DISPLAYED:
                trackDisplayed();
                break;
            case FB_FIRST_CLICK_AD_CLICKED:
                trackClicked();
                break;
            default:
                break;
        }
    }

    /**
     * Read only by the click event, as label4.
     */
    public void setLabel4Value(String label4Value) {
        this.label4Value = label4Value;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
}
