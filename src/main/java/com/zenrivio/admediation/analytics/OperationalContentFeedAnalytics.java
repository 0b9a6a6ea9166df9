/*
 * Reports content-feed fetches from two sources, the NEWSAPI and the AA feed, each as a request, a
 * success or a failure. The constructor picks one of six actions, and trackAction maps each action
 * to its own private method, which builds a non-interactive Track event under the Content Feed
 * category. Callers set the item count, source name and error detail before calling trackAction.
 * The NEWSAPI events take label3 from sourceName, while the AA events use a fixed string there.
 * Only the two request events set a trigger, the literal Scheduled, and they send no item count.
 */
package com.zenrivio.admediation.analytics;

import com.elmetor.analytics.api.Track;

public class OperationalContentFeedAnalytics {
    public enum OperationalContentFeedAnalyticsAction {
        NEWSAPI_CONTENTFEED_FETCH_REQUEST,
        NEWSAPI_CONTENTFEED_FETCH_SUCCESS,
        NEWSAPI_CONTENTFEED_FETCH_FAILED,
        AA_CONTENT_FEED_FETCH_REQUEST,
        AA_CONTENT_FEED_FETCH_SUCCESS,
        AA_CONTENT_FEED_FETCH_FAILED
    }

    private OperationalContentFeedAnalyticsAction action;
    private String feedId;
    private String sourceName;
    private String errorDetail;
    /**
     * Passed to value() unchanged by the success and failed events; it is 0 unless setItemCount
     * was called.
     */
    private int itemCount;

    public OperationalContentFeedAnalytics(OperationalContentFeedAnalyticsAction action) {
        this.action = action;
    }
    private void trackNewsFetchRequest() {

       // Only this request method wraps its build in a try that discards exceptions; the other
       // five let them reach the caller of trackAction.
       try {
           Track.event("news_api_content_feed_fetch")
                   .category("Content Feed")
                   .action("Fetch")
                   .label("News API")
                   .trigger("Scheduled")
                   .label2(feedId)
                   .label3(sourceName)
                   .interactive(false)
                   .feature("Monetization")
                   .finish();
       } catch (Exception e){

       }
    }

    private void trackNewsFetchFailed() {
        // The failed event also sends itemCount as its value, so it carries whatever count was
        // last set, or 0.
        Track.event("news_api_content_feed_fetch_failed")
                .value(itemCount)
                .category("Content Feed")
                .action("Fetch Failed")
                .label("News API")
                .label1(errorDetail)
                .label2(feedId)
                .label3(sourceName)
                .interactive(false)
                .feature("Monetization")
                .finish();
    }

    /**
     * The success event has no label1; errorDetail is read only by the failed events.
     */
    private void trackNewsFetchSuccess() {
        Track.event("news_api_content_feed_fetch_success")
                .value(itemCount)
                .category("Content Feed")
                .action("Fetch Successful")
                .label("News API")
                .label2(feedId)
                .label3(sourceName)
                .interactive(false)
                .feature("Monetization")
                .finish();
    }

    private void trackAuthorityFetchRequest() {

        // sourceName is ignored by all three AA methods; label3 is always the fixed string.
        Track.event("android_authority_content_feed_fetch")
                .category("Content Feed")
                .action("Fetch")
                .label("Android Authority")
                .trigger("Scheduled")
                .label2(feedId)
                .label3("Android Authority")
                .interactive(false)
                .feature("Monetization")
                .finish();
    }

    private void trackAuthorityFetchSuccess() {
        Track.event("android_authority_content_feed_fetch_success")
                .value(itemCount)
                .category("Content Feed")
                .action("Fetch Successful")
                .label("Android Authority")
                .label2(feedId)
                .label3("Android Authority")
                .interactive(false)
                .feature("Monetization")
                .finish();
    }

    private void trackAuthorityFetchFailed() {
        Track.event("android_authority_content_feed_fetch_failed")
                .value(itemCount)
                .category("Content Feed")
                .action("Fetch Failed")
                .label("Android Authority")
                .label1(errorDetail)
                .label2(feedId)
                .label3("Android Authority")
                .interactive(false)
                .feature("Monetization")
                .finish();
    }

    /**
     * Each enum value has exactly one case, and a null action throws NullPointerException from the
     * switch.
     */
    public void trackAction() {
        switch (action) {
            case NEWSAPI_CONTENTFEED_FETCH_REQUEST:
                trackNewsFetchRequest();
                break;
            case NEWSAPI_CONTENTFEED_FETCH_SUCCESS:
                trackNewsFetchSuccess();
                break;
            case NEWSAPI_CONTENTFEED_FETCH_FAILED:
                trackNewsFetchFailed();
                break;
            case AA_CONTENT_FEED_FETCH_REQUEST:
                trackAuthorityFetchRequest();
                break;
            case AA_CONTENT_FEED_FETCH_SUCCESS:
                trackAuthorityFetchSuccess();
                break;
            case AA_CONTENT_FEED_FETCH_FAILED:
                trackAuthorityFetchFailed();
                break;
            default:
                break;
        }
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    /**
     * Read only by the three NEWSAPI methods, as label3.
     */
    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    /**
     * Read only by the two failed events, as label1.
     */
    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }
}
