/*
 * Starts one AaContentFeedThread for each feed listed in a JSON config value. loadOffers reads the
 * string stored under the given key and parses it into the offers object. It then walks its keys,
 * treating each key as a feed name and its value as the feed URL. The threads run independently,
 * and none of them is tracked after start.
 */
package com.zenrivio.admediation.feed;

import android.content.Context;

import com.zenrivio.android.configurations.core.ConfigurationRegistry;
import com.zenrivio.android.configurations.core.manager.ConfigLoader;
import com.zenrivio.android.diagnostics.Log2;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferLoader {

    public final Context context;
    /**
     * Filled by loadOffers; createOfferThread reads it, so it must only be called after loadOffers
     * has parsed a value.
     */
    private JSONObject offers;
    private static final String TAG = OfferLoader.class.getSimpleName();


    public OfferLoader(Context context) {
        this.context = context;
    }

    public ConfigLoader getConfig() {
        ConfigLoader config = ConfigurationRegistry.getConfigLoader();
        return config;
    }

    /**
     * Starts one feed thread for every entry of the JSON object stored under the given key.
     */
    public void loadOffers(String offerKey) {

        ConfigLoader config = getConfig();
        try {
            String offerString = config.getString(offerKey);
            // A missing or empty config value starts no threads.
            if (offerString != null && !offerString.equals("")) {
                    offers = new JSONObject(offerString);
                    Iterator<String> iterator = offers.keys();

                while (iterator.hasNext()) {
                    startOfferThread(iterator.next());
                }
            }
        } catch (JSONException e) {
            // A parse or lookup error stops the loop, so threads already started keep running
            // while later feeds are never started.
            Log2.debug(TAG, " Exception : "+e.getMessage());
        }
    }

    public void startOfferThread(String key) throws JSONException {
        AaContentFeedThread thread = createOfferThread(key);
        thread.start();
    }

    public AaContentFeedThread createOfferThread(String key) throws JSONException {
        return new AaContentFeedThread(context, key, offers.getString(key));
    }
}
