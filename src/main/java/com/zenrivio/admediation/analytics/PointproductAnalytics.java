/*
 * Reports the life of a point-product native ad as Track events: request, failure, load, display
 * and click. The constructor fixes the action. The caller fills in, through the setters, the
 * fields that action reads and then calls trackAction, which runs the matching private method
 * inside a try that discards any exception. Request and failure events carry little beyond the
 * placement; the load event adds network, offer and layout. Display and click also send position,
 * view type and grid indices as text labels. Numeric fields never set are passed as 0, and string
 * fields as null.
 */
package com.zenrivio.admediation.analytics;

import com.elmetor.analytics.api.Track;

public class PointproductAnalytics {

    public enum PointProductActions {
        AD_CLICKED,
        AD_REQUEST,
        AD_FAILURE,
        AD_ONLOADED,
        AD_DISPLAYED;
    }

    private PointProductActions action;
    private String displayPosition;
    private String viewType;
    private String network;
    private String offer;
    private String layout;
    private String failureReason;
    /**
     * Cast to int before value(), keeping only the low 32 bits: 4294967297 becomes 1.
     */
    private long adValue;
    private String placementId;
    /**
     * The four indices become text through String.valueOf, so an index never set appears as "0".
     */
    private int rowIndex;
    private int itemIndex;
    private int columnIndex;
    private int extraIndex;




    public PointproductAnalytics(PointProductActions action) {
        this.action = action;
    }

    private void trackClicked() {

        // The click labels are placementId, then row, column, item and extra index as label1 to
        // label4 in that order.
        Track.event("ads_point_product_ad_clicked")
                .category("Ads")
                .action("Ad Clicked")
                .label(placementId)
                .label1(String.valueOf(rowIndex))
                .label2(String.valueOf(columnIndex))
                .label3(String.valueOf(itemIndex))
                .label4(String.valueOf(extraIndex))
                .interactive(true)
                .desired(true)
                .userInitiated()
                .add("Ads.Engine.Version","4.1")
                .add("Ads.FAN.Version","4.22.1")
                .add("Ads.Firebase.Version", "9.6.1")
                .add("Ads.Placement.ID",placementId)
                .add("Ads.Network",network)
                .add("Ads.Offer",offer)
                .add("Ads.Type","Native")
                .add("Ads.Display.Layout",layout)
                .add("Ads.Display.Position",displayPosition)
                .add("Ads.Display.ViewType",viewType)
                .trigger(placementId)
                .feature("Monetization")
                .finish();
    }

    private void trackRequest() {
        // The request event sends only the placement as trigger plus the engine version attribute;
        // it reads no other field.
        Track.event("ads_point_product_request")
                .category("Ads")
                .action("Ad Requested")
                .label("Monetization Engine")
                .trigger(placementId)
                .interactive(false)
                .add("Ads.Engine.Version","4.1")
                .feature("Monetization")
                .finish();
    }

    private void trackFailure() {
        // failureReason becomes label1; no network, offer or layout attributes are added.
        Track.event("ads_point_product_failure")
                .category("Ads")
                .action("Ad Request Failed")
                .label("Monetization Engine")
                .value((int) adValue)
                .trigger(placementId)
                .interactive(false)
                .add("Ads.Engine.Version","4.1")
                .label1(failureReason)
                .feature("Monetization")
                .finish();
    }

    private void trackLoaded() {
        // The load event adds placement, network, offer, type and layout attributes, but no
        // position, view type or indices.
        Track.event("ads_point_product_on_ad_loaded")
                .category("Ads")
                .action("Ad Successfully Loaded")
                .label("Monetization Engine")
                .value((int) adValue)
                .add("Ads.Engine.Version","4.1")
                .add("Ads.Placement.ID",placementId)
                .add("Ads.Network",network)
                .add("Ads.Offer",offer)
                .add("Ads.Type","Native")
                .add("Ads.Display.Layout",layout)
                .interactive(false)
                .trigger(placementId)
                .feature("Monetization")
                .finish();
    }

    private void trackDisplayed() {

        // Display sends only row and column index (label1, label2) and never reads item or extra
        // index; unlike the click, it is not flagged userInitiated or desired.
        Track.event("ads_point_product_ad_displayed")
                .category("Ads")
                .action("Ad Displayed")
                .label(placementId)
                .trigger(placementId)
                .label1(String.valueOf(rowIndex))
                .label2(String.valueOf(columnIndex))
                .interactive(true)
                .add("Ads.Engine.Version","4.1")
                .add("Ads.FAN.Version","4.22.1")
                .add("Ads.Firebase.Version", "9.6.1")
                .add("Ads.Placement.ID",placementId)
                .add("Ads.Network",network)
                .add("Ads.Offer",offer)
                .add("Ads.Type","Native")
                .add("Ads.Display.Layout",layout)
                .add("Ads.Display.Position",displayPosition)
                .add("Ads.Display.ViewType",viewType)
                .feature("Monetization")
                .finish();
    }

    public void trackAction() {
        // A null action throws NullPointerException here, before any try block applies.
        switch (action) {
            case AD_CLICKED:
                try {
                    trackClicked();
                } catch (Exception e) {

                }
                break;
            case AD_REQUEST:
                try {
                    trackRequest();
                } catch (Exception e) {

                }
                break;
            case AD_FAILURE:
                try {
                    trackFailure();
                } catch (Exception e) {

                }
                break;
            case AD_ONLOADED:
                try {
                    trackLoaded();
                } catch (Exception e) {

                }
                break;
            case AD_DISPLAYED:
                try {
                    trackDisplayed();
                } catch (Exception e) {

                }
                break;
            default:
                break;
        }
    }

    public void setItemIndex(int itemIndex) {
        this.itemIndex = itemIndex;
    }

    public void setAdValue(long adValue) {
        this.adValue = adValue;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    public void setOffer(String offer) {
        this.offer = offer;
    }

    public void setExtraIndex(int extraIndex) {
        this.extraIndex = extraIndex;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public void setDisplayPosition(String displayPosition) {
        this.displayPosition = displayPosition;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
}
