/*
 * Reports two-click discovery events as Track events. These cover requests and loads of
 * point-product and direct ads, their display and click, and the display and click of discovery
 * articles. The constructor fixes one action. The setters store placement, position, product,
 * article and click details, and trackAction builds the event from the values current at that
 * call. Network, offer, ad type and view type are fixed literals in every ad event, including the
 * point-product ones. Display, click and article events are built inside a try that discards
 * exceptions, while request and load events are not.
 */
package com.zenrivio.admediation.analytics;

import com.elmetor.analytics.api.Track;

public class TwoclickAdAnalytics {
    /**
     * Only eight of these values have a case in trackAction. TWOCLICK_POINTPRODUCT_AD_FAILURE,
     * TWOCLICK_POINTPRODUCT_AD_DISPLAYED, TWOCLICK_POINTPRODUCT_AD_CLICKED and
     * TWOCLICK_DIRECT_AD_FAILURE fall to the default branch and build no event. Point-product
     * display and click run through TWOCLICK_AD_DISPLAYED and TWOCLICK_AD_CLICKED.
     */
    public enum TwoclickAdAnalyticsAction {
        TWOCLICK_POINTPRODUCT_AD_REQUEST,
        TWOCLICK_POINTPRODUCT_AD_FAILURE,
        TWOCLICK_POINTPRODUCT_ON_AD_LOADED,
        TWOCLICK_POINTPRODUCT_AD_DISPLAYED,
        TWOCLICK_POINTPRODUCT_AD_CLICKED,
        TWOCLICK_DIRECT_AD_REQUEST,
        TWOCLICK_DIRECT_AD_FAILURE,
        TWOCLICK_DIRECT_AD_LOADED,
        TWOCLICK_AD_DISPLAYED,
        TWOCLICK_AD_CLICKED,
        DISCOVERY_ARTICLE_DISPLAYED,
        DISCOVERY_ARTICLE_CLICKED;
    }

    private TwoclickAdAnalyticsAction action;
    private String placementId;
    private String displayPosition;
    private String clickDetail;
    private String articleTitle;
    private String articleSource;
    private String articleId;
    private String productName;
    private String productVariant;
    private String productTag;
    private String articleDetail;
    /**
     * Held as int, so value() receives it without a cast; only the two load events read it.
     */
    private int adValue;


    public TwoclickAdAnalytics(TwoclickAdAnalyticsAction action) {
        this.action = action;
    }


    /**
     * The point-product request sends only placement and engine version, with no network, offer,
     * type or view type attributes, unlike the direct request below.
     */
    private void trackPointProductRequest() {
        Track.event("two_click_discovery_point_product_request")
                .category("Two click - Discovery")
                .action("Ad Requested")
                .label("Monetization Engine")
                .trigger(placementId)
                .interactive(false)
                .add("Ads.Engine.Version","4.1")
                .add("Ads.Placement.ID",placementId)
                .feature("Monetization")
                .finish();

        }

    private void trackDirectRequest() {
        // The direct request and direct load carry the same fixed network, offer, type and view
        // type attributes; the load adds adValue as the event value.
        Track.event("two_click_discovery_direct_request")
                .category("Two click - Discovery")
                .action("Ad Requested")
                .label("Direct")
                .add("Ads.Network","Direct")
                .add("Ads.Offer","Two click - Discovery")
                .add("Ads.Type","Two click")
                .add("Ads.Display.ViewType","Icon View")
                .trigger(placementId)
                .interactive(false)
                .add("Ads.Engine.Version","4.1")
                .add("Ads.Placement.ID",placementId)
                .feature("Monetization")
                .finish();
    }

    private void trackDirectLoaded() {
        Track.event("two_click_discovery_direct_on_ad_loaded")
                .value(adValue)
                .category("Two click - Discovery")
                .action("Ad Successfully Loaded")
                .label("Direct")
                .add("Ads.Network","Direct")
                .add("Ads.Offer","Two click - Discovery")
                .add("Ads.Type","Two click")
                .add("Ads.Display.ViewType","Icon View")
                .trigger(placementId)
                .interactive(false)
                .add("Ads.Engine.Version","4.1")
                .add("Ads.Placement.ID",placementId)
                .feature("Monetization")
                .finish();
    }

    private void trackPointProductLoaded() {
        // Labelled Monetization Engine, yet its network, offer, type and view type attributes
        // match the direct load's exactly.
        Track.event("two_click_discovery_point_product_on_ad_loaded")
                .value(adValue)
                .category("Two click - Discovery")
                .action("Ad Successfully Loaded")
                .label("Monetization Engine")
                .trigger(placementId)
                .interactive(false)
                .add("Ads.Network","Direct")
                .add("Ads.Offer","Two click - Discovery")
                .add("Ads.Type","Two click")
                .add("Ads.Display.ViewType","Icon View")
                .add("Ads.Engine.Version","4.1")
                .add("Ads.Placement.ID",placementId)
                .feature("Monetization")
                .finish();
    }

    private void trackPointProductDisplayed(){
        // Product name, variant and tag go to label1 to label3, and placementId is both label and
        // trigger; displayPosition becomes an attribute.
        Track.event("two_click_discovery_point_product_ad_displayed")
                .category("Two click - Discovery")
                .action("Ad Displayed")
                .label(placementId)
                .trigger(placementId)
                .label1(productName)
                .label2(productVariant)
                .label3(productTag)
                .interactive(true)
                .add("Ads.Engine.Version","4.1")
                .add("Ads.Placement.ID",placementId)
                .add("Ads.Network","Direct")
                .add("Ads.Offer","Two click - Discovery")
                .add("Ads.Type","Two click")
                .add("Ads.Display.ViewType","Icon View")
                .add("Ads.Display.Position",displayPosition)
                .feature("Monetization")
                .finish();
    }

    private void trackPointProductClicked(){
        // The click repeats the display event's labels and attributes, adds clickDetail as label4,
        // and sets the userInitiated and desired flags.
        Track.event("two_click_discovery_point_product_ad_clicked")
                .category("Two click - Discovery")
                .action("Ad Clicked")
                .label(placementId)
                .trigger(placementId)
                .label1(productName)
                .label2(productVariant)
                .label3(productTag)
                .label4(clickDetail)
                .interactive(true)
                .userInitiated()
                .desired(true)
                .add("Ads.Engine.Version","4.1")
                .add("Ads.Placement.ID",placementId)
                .add("Ads.Network","Direct")
                .add("Ads.Offer","Two click - Discovery")
                .add("Ads.Type","Two click")
                .add("Ads.Display.ViewType","Icon View")
                .add("Ads.Display.Position",displayPosition)
                .feature("Monetization")
                .finish();
    }

    private void trackArticleDisplayed() {
        // The article events use articleId as trigger and label2, name the discovery screen, and
        // never read placementId or the product fields.
        Track.event("content_feed_discovery_article_displayed")
                .category("Content Feed - Discovery")
                .action("Article Displayed")
                .screen("Monetization - Content - Discovery Page")
                .trigger(articleId)
                .label1(articleTitle)
                .label2(articleId)
                .label3(articleSource)
                .interactive(true)
                .add("Ads.Engine.Version","4.1")
                .add("Ads.Display.Position",displayPosition)
                .feature("Monetization")
                .finish();
    }

    private void trackArticleClicked() {
        // articleDetail is sent only here, as label4, along with the userInitiated and desired
        // flags that the display event lacks.
        Track.event("content_feed_discovery_article_clicked")
                .category("Content Feed - Discovery")
                .action("Article Clicked")
                .screen("Monetization - Content - Discovery Page")
                .trigger(articleId)
                .label1(articleTitle)
                .label2(articleId)
                .label3(articleSource)
                .label4(articleDetail)
                .interactive(true)
                .userInitiated()
                .desired(true)
                .add("Ads.Engine.Version","4.1")
                .add("Ads.Display.Position",displayPosition)
                .feature("Monetization")
                .finish();
    }

    public void trackAction() {
        // A null action throws NullPointerException from this switch, and in the four unwrapped
        // cases builder exceptions also reach the caller.
        switch (action) {
            case TWOCLICK_POINTPRODUCT_AD_REQUEST:
                trackPointProductRequest();
                break;
            case TWOCLICK_POINTPRODUCT_ON_AD_LOADED:
                trackPointProductLoaded();
                break;
            case TWOCLICK_AD_DISPLAYED:
                try {
                    trackPointProductDisplayed();
                } catch (Exception e) {

                }
                break;
            case TWOCLICK_AD_CLICKED:
                try {
                    trackPointProductClicked();
                } catch (Exception e) {

                }
                break;
            case DISCOVERY_ARTICLE_DISPLAYED:
                try {
                    trackArticleDisplayed();
                } catch (Exception e) {

                }
                break;
            case DISCOVERY_ARTICLE_CLICKED:
                try {
                    trackArticleClicked();
                } catch (Exception e) {

                }
                break;
            case TWOCLICK_DIRECT_AD_REQUEST:
                trackDirectRequest();
                break;
            case TWOCLICK_DIRECT_AD_LOADED:
                trackDirectLoaded();
                break;

            default:
                break;
        }
    }

    public void setAdValue(int adValue) {
        this.adValue = adValue;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setArticleTitle(String articleTitle) {
        this.articleTitle = articleTitle;
    }

    public void setArticleSource(String articleSource) {
        this.articleSource = articleSource;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * Shared by the point-product and article display and click events as the Ads.Display.Position
     * attribute.
     */
    public void setDisplayPosition(String displayPosition) {
        this.displayPosition = displayPosition;
    }


    /**
     * Read only by the point-product click, as label4.
     */
    public void setClickDetail(String clickDetail) {
        this.clickDetail = clickDetail;
    }

    public void setProductVariant(String productVariant) {
        this.productVariant = productVariant;
    }

    public void setProductTag(String productTag) {
        this.productTag = productTag;
    }

    /**
     * Read only by the article click, as label4.
     */
    public void setArticleDetail(String articleDetail) {
        this.articleDetail = articleDetail;
    }

}
