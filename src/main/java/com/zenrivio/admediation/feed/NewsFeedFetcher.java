/*
 * Fetches a JSON article list from a URL, turns it into DiscoverypageData items, stores them and
 * hands them to a DiscoveryPageCallback. run records the start time, reports a request, and calls
 * fetch, which opens the stream, reads it, parses the articles and passes the list to
 * deliverResults. deliverResults reports success or failure with the elapsed time and calls the
 * callback only on success, so setRepository must be called before the fetcher runs for results to
 * arrive. The source field starts as the constructor value and is replaced by the source named in
 * the response.
 */
package com.zenrivio.admediation.feed;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.admediation.AdError;
import com.zenrivio.admediation.analytics.OperationalContentFeedAnalytics;
import com.zenrivio.admediation.dataManager.DiscoveryPageCallback;
import com.zenrivio.admediation.dataManager.DiscoverypageData;
import com.zenrivio.admediation.utils.AdUtils;
import com.zenrivio.admediation.utils.UrlStreamReader;
import com.zenrivio.android.diagnostics.Log2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFeedFetcher implements Runnable {

    private final String TAG = NewsFeedFetcher.class.getSimpleName();
    private final String url;
    private final Context context;
    /**
     * Used both as the analytics source name and as the storage key in fetch; parseArticles
     * overwrites it.
     */
    private String source;
    private long startTime;
    private DiscoveryPageCallback repository;

    public NewsFeedFetcher(Context context, String url, String source) {
        this.context = context;
        this.url = url;
        this.source = source;
    }

    private void reportRequest() {
        OperationalContentFeedAnalytics analytics = createAnalytics(OperationalContentFeedAnalytics.OperationalContentFeedAnalyticsAction.NEWSAPI_CONTENTFEED_FETCH_REQUEST);
        analytics.setSourceName(source);
        analytics.trackAction();
    }

    public OperationalContentFeedAnalytics createAnalytics(OperationalContentFeedAnalytics.OperationalContentFeedAnalyticsAction action) {
        return new OperationalContentFeedAnalytics(action);
    }

    /**
     * Returns null when reading fails, which fetch treats the same as an empty response.
     */
    public String readStream(InputStream inputStream) {

        String result = null;

        try {
            result = getDownloader().readString(inputStream);
        } catch (IOException e) {
            Log2.debug(TAG, "Exception : " + e.getMessage());
        }

        return result;
    }

    /**
     * Expects an object with an "articles" array and a "source" string. Each article must have
     * title, description, url and urlToImage; a missing field throws JSONException, which ends the
     * loop and returns the items gathered so far.
     */
    protected ArrayList<DiscoverypageData> parseArticles(String result) {

        ArrayList<DiscoverypageData> discoverPagesArrayList = new ArrayList<>();

        try {
            JSONObject object = new JSONObject(result);
            JSONArray articleList = object.getJSONArray("articles");
            // From here on, reports and the storage key use the response's source instead of the
            // constructor value.
            source = object.getString("source");

            ArrayList<String> urlList = new ArrayList<String>();

            for (int i = 0; i < articleList.length(); i++) {
                JSONObject object2 = articleList.getJSONObject(i);

                String title = object2.getString("title");
                // Skip an article whose image was already seen and that has no title
                if(urlList.contains((object2.getString("urlToImage")))) {
                    // An article is skipped here only when it repeats an image and has no title; a
                    // repeated image with a title is kept.
                    if (TextUtils.isEmpty(title)) {
                        continue;
                    }
                }
                urlList.add(object2.getString("urlToImage"));
                DiscoverypageData discoverPages = new DiscoverypageData();
                discoverPages.itemType = 0;
                discoverPages.title = title;
                discoverPages.subTitle = object2.getString("description");
                discoverPages.url = object2.getString("url");
                discoverPages.url = discoverPages.url.trim();
                discoverPages.urlToImage = object2.getString("urlToImage");
                discoverPages.SourceId = source;

                // Articles with an empty title are never added, whether or not their image was
                // seen before.
                if (discoverPages.title != null && !discoverPages.title.isEmpty()) {
                    discoverPagesArrayList.add(discoverPages);
                }



            }

        } catch (JSONException e) {
            Log2.error(TAG,"exception"+ e.getMessage());
        }

        return discoverPagesArrayList;

    }

    protected void fetch() {

        InputStream inputStream =  getDownloader().openStream(url); //url

        if (inputStream == null) {
            deliverResults(null);
        } else {

            String result = readStream(inputStream);
            if (result != null && !result.isEmpty()) {
                ArrayList<DiscoverypageData> discoverlist = parseArticles(result);

              // An empty list is neither saved nor delivered, so no success or failure is reported
              // in that case.
              if(discoverlist.size()!=0) {
                  // Saved under the source key, which is the source named in the response.
                  AdUtils.saveObject(context, discoverlist, source);
                  deliverResults(discoverlist);
              }
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log2.debug(TAG, "Exception in getDiscoverDataFromServer :" + e.getMessage());
                }


            } else {
                deliverResults(null);
            }

        }
    }

    public void reportSuccess(long elapsed) {
        OperationalContentFeedAnalytics analytics = createAnalytics(OperationalContentFeedAnalytics.OperationalContentFeedAnalyticsAction.NEWSAPI_CONTENTFEED_FETCH_SUCCESS);
        analytics.setSourceName(source);
        analytics.setItemCount((int) elapsed);
        analytics.trackAction();
    }

    public void reportFailure(long elapsed, String errorType) {
        OperationalContentFeedAnalytics analytics = createAnalytics(OperationalContentFeedAnalytics.OperationalContentFeedAnalyticsAction.NEWSAPI_CONTENTFEED_FETCH_FAILED);
        analytics.setSourceName(source);
        analytics.setErrorDetail(errorType);
        analytics.setItemCount((int) elapsed);
        analytics.trackAction();
    }

    public void setRepository(DiscoveryPageCallback repository) {
        this.repository = repository;
    }

    /**
     * A missing callback is reported as a failure just like a null list. Elapsed time is clamped
     * at 0 in case the clock moved backwards after startTime was set.
     */
    protected void deliverResults(ArrayList<DiscoverypageData> discoverlist) {

        if (repository == null || discoverlist == null) {
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed < 0) {
                elapsed = 0;
            }
            reportFailure(elapsed, String.valueOf(AdError.NEW_API_ERROR.getErrorType()));
        } else {
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed <0) {
                elapsed = 0;
            }

            reportSuccess(elapsed);
            repository.onPagesLoaded(discoverlist, source);
        }
    }

    public UrlStreamReader getDownloader() {
        return new UrlStreamReader();
    }

    @Override
    public void run() {
        startTime = System.currentTimeMillis();
        reportRequest();
        fetch();
    }
}
