/*
 * Downloads one AA content feed on its own thread and passes the text to RssFeedParser. run
 * accepts only four known feed names; for those it puts the configured item limit into the URL,
 * reports a request, records the start time, fetches through UrlStreamReader, and parses the
 * result. Success and failure are each sent as an OperationalContentFeedAnalytics action, with the
 * elapsed milliseconds measured from startTime passed through setItemCount.
 */
package com.zenrivio.admediation.feed;

import android.content.Context;

import com.zenrivio.admediation.AdError;
import com.zenrivio.admediation.analytics.OperationalContentFeedAnalytics;
import com.zenrivio.admediation.utils.RssFeedParser;
import com.zenrivio.admediation.utils.UrlStreamReader;
import com.zenrivio.android.configurations.core.ConfigurationRegistry;
import com.zenrivio.android.configurations.core.manager.ConfigLoader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads one AA content feed and hands it to the feed parser.
 */
public class AaContentFeedThread extends Thread {

    private static final String TAG = AaContentFeedThread.class.getSimpleName();

    private final Context context;
    /**
     * Set only in run, just before the fetch; elapsedSinceStart depends on it having been set
     * there.
     */
    private long startTime;
    private String feedName;
    private String url;

    public AaContentFeedThread(Context context, String feedName, String url) {

        this.context = context;
        this.feedName = feedName;
        this.url = url;
    }

    public long getDownloadLimit(ConfigLoader configLoader) {
        return configLoader.getLong("AA_FEED_DOWNLOAD_LIMIT");
    }

    public OperationalContentFeedAnalytics createAnalytics(OperationalContentFeedAnalytics.OperationalContentFeedAnalyticsAction action) {
        return new OperationalContentFeedAnalytics(action);
    }

    public String getFeedName() {
        return this.feedName;
    }

    /**
     * Returns null when the stream cannot be opened or reading fails, and reports a failure in
     * both cases.
     */
    public String fetchFeed(String downloadUrl) {
        InputStream inputStream = null;
        String feedString = null;

        UrlStreamReader downloader = getDownloader();
        inputStream = downloader.openStream(downloadUrl);

        try {

            if (inputStream != null) {
                feedString = downloader.readString(inputStream);
                long elapsed = elapsedSinceStart();
                // The elapsed milliseconds are narrowed to int before being passed through
                // setItemCount.
                reportSuccess((int) elapsed);
            } else {
                reportFailureNow();
            }
        } catch (IOException ie) {
            reportFailureNow();
        }

        return feedString;
    }

    public void reportSuccess(int elapsed) {
        OperationalContentFeedAnalytics analytics = createAnalytics(OperationalContentFeedAnalytics.OperationalContentFeedAnalyticsAction.AA_CONTENT_FEED_FETCH_SUCCESS);
        analytics.setItemCount(elapsed);
        analytics.trackAction();
    }

    public void reportFailure(int elapsed, String errorType) {
        OperationalContentFeedAnalytics analytics = createAnalytics(OperationalContentFeedAnalytics.OperationalContentFeedAnalyticsAction.AA_CONTENT_FEED_FETCH_FAILED);
        analytics.setItemCount(elapsed);
        analytics.setErrorDetail(errorType);
        analytics.trackAction();
    }

    public String getUrl() {
        return this.url;
    }

    public RssFeedParser getFeedStore() {
        return new RssFeedParser(context);
    }

    public ConfigLoader getConfig() {
        ConfigLoader config = ConfigurationRegistry.getConfigLoader();
        return config;
    }

    public long elapsedSinceStart() {
        return System.currentTimeMillis() - startTime;
    }

    public UrlStreamReader getDownloader() {
        return new UrlStreamReader();
    }

    public void reportFailureNow() {
        long elapsed = elapsedSinceStart();
        // Both failure paths, a missing stream and a read error, report the same AUTHORITY_ERROR
        // type.
        reportFailure((int) elapsed, String.valueOf(AdError.AUTHORITY_ERROR.getErrorType()));
    }

    public void reportRequest() {
        OperationalContentFeedAnalytics analytics = createAnalytics(OperationalContentFeedAnalytics.OperationalContentFeedAnalyticsAction.AA_CONTENT_FEED_FETCH_REQUEST);
        analytics.trackAction();
    }

    @Override
    public void run() {
        ConfigLoader config = getConfig();
        String feedName = getFeedName();

        long fetchLimit;
        String downloadUrl;

        // Any other feed name returns without fetching, parsing or reporting anything.
        switch(feedName) {
            case "AA_DEALS":
            case "AA_REVIEW":
            case "AA_BEST":
            case "AA_NEWS":
                fetchLimit = getDownloadLimit(config);
                downloadUrl = getUrl();
                // The feed URL carries a "%#%" placeholder for the item limit
                downloadUrl = downloadUrl.replace("%#%", "" + fetchLimit);
                reportRequest();
                // Set after reportRequest, so the elapsed time covers only the download and read.
                startTime = System.currentTimeMillis();
                String feedStream = fetchFeed(downloadUrl);
                // The parser is called with null as well when the fetch failed.
                getFeedStore().parseRssItems(getFeedName(), feedStream);
                break;
            default:
                break;
        }
    }
}
