/*
 * Turns a JSON array of feed items into RssItem objects and caches the list through
 * AdUtils.saveObject, using the source id as the file key. When at least one item survives, the
 * source id is also added to a string set in preferences that records which sources delivered
 * items. Parsing and saving happen on the calling thread.
 */
package com.zenrivio.admediation.utils;

import android.content.Context;

import com.zenrivio.admediation.dataManager.RssItem;
import com.zenrivio.android.configurations.core.ConfigurationRegistry;
import com.zenrivio.android.configurations.core.manager.PreferenceStore;
import com.zenrivio.android.diagnostics.Log2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse RSS feed JSON and cache the items to a private file
 */

public class RssFeedParser {
    private static final String TAG = RssFeedParser.class.getSimpleName();
    private Context context;

    public RssFeedParser(final Context context) {
        this.context = context;
    }

    /**
     * Reads the stored set, adds the id and writes the set back; adding an id that is already
     * present leaves the set unchanged.
     */
    private void markSourceSuccess(String sourceId) {
        PreferenceStore pref = ConfigurationRegistry.getPreferences();
        Set techSet = pref.getStringSet("tech_success_sources", new HashSet());
        techSet.add(sourceId);
        pref.putStringSet("tech_success_sources", techSet);
    }

    /**
     * parse json string and create list
     * @param sourceId key under which the items are stored
     * @param jsonString json string
     */
    public void parseRssItems(final String sourceId, final String jsonString) {
        try {
            if (jsonString != null) {
                JSONArray rssItemsArray = new JSONArray(jsonString);

                ArrayList<RssItem> list = new ArrayList<>();
                RssItem rssItem;
                JSONObject dataArray;
                // Declared outside the loop, so a logo URL carries over: if item 0 has logo A and
                // item 1 has none, item 1 also gets A.
                String strLogoUrl = null;
                if (rssItemsArray != null) {
                    for (int i = 0; i < rssItemsArray.length(); i++) {
                        rssItem = new RssItem();
                        dataArray = rssItemsArray.getJSONObject(i);
                        if (dataArray.has("logo_url")) {
                            strLogoUrl = dataArray.getString("logo_url");
                        }

                        if(dataArray.has("title")){
                            rssItem.setTitle(dataArray.getString("title"));
                        }

                        if(dataArray.has("thumbnail")){
                            rssItem.setImageUrl(dataArray.getString("thumbnail"));
                        }

                        if(dataArray.has("article_link")){
                            rssItem.setArticleLink(dataArray.getString("article_link"));
                        }

                        if(dataArray.has("published_time")){
                            rssItem.setPublishedTime(dataArray.getLong("published_time") + "");
                        }

                        // Only items that RssItem does not report as invalid get the logo and go
                        // into the list.
                        if (!rssItem.isInvalid()) {
                            rssItem.setLogoUrl(strLogoUrl);
                            list.add(rssItem);
                        }
                    }
                    // Saving happens only after the whole array is parsed, so a JSONException
                    // partway through leaves the earlier cache in place. An empty list is still
                    // saved and replaces the old cache, but the source is marked as a success only
                    // when the list is non-empty.
                    AdUtils.saveObject(context,  list, sourceId);
                    if (list.size() != 0) {
                        markSourceSuccess(sourceId);
                    }
                }
            }
        } catch (JSONException e) {
            Log2.debug(TAG, "Exception : " + e.getMessage());
        }
    }
}
