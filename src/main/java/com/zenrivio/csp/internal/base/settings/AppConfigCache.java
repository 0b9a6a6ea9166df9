package com.zenrivio.csp.internal.base.settings;

import android.content.Context;

import com.zenrivio.csp.common.api.exception.CspGeneralException;
import com.zenrivio.csp.internal.base.json.JsonExtractor;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.base.request.AppStateStore;

import java.util.HashMap;

/**
 * The Class AppConfigCache. saves App Configs in a local cache and supplies it.
 */
public class AppConfigCache {

    private Context context;

    private boolean loaded;
    private HashMap<String, HashMap<String, String>> cache;
    /**
     * volatile together with the double check in getInstance makes a fully constructed instance
     * visible to every thread.
     */
    private static volatile AppConfigCache instance = null;

    /**
     * Only the context from the first call is kept. Contexts passed later are ignored.
     */
    public static AppConfigCache getInstance(Context context){
        if (instance == null){
            synchronized (AppConfigCache.class) {
                if (instance == null){
                    instance = new AppConfigCache(context);
                }
            }
        }
        return instance;

    }

    /**
     * Instantiates a new app config store.
     * 
     * @param context the context
     */
    private AppConfigCache(Context context) {
        this.context = context;
        // true means a load is still to be done. It is cleared after the first successful load for
        // any app id. From then on an app id already in the cache is only read from it, while an
        // app id not yet cached is still loaded.
        loaded = true;
        cache = new HashMap<String, HashMap<String, String>>();
    }

    /**
     * Load ppversion params.
     * 
     * @param appId the app id
     * @return true, if successful
     */
    private boolean loadSettings(String appId) {
        if (loaded || !cache.containsKey(appId)) {
            String data = createStore().getPpMeteringData(appId);

            // Returning false leaves loaded set, so the next call tries again.
            if (data == null || data.isEmpty()) {
                return false;
            }
            // parseJson can return null. That null is cached and still counts as a completed load.
            HashMap<String, String> configs = parseJson(data);

            cache.put(appId, configs);
            loaded = false;
            return true;
        }
        return true;
    }

    /**
     * Creates the store.
     * 
     * @return the app state store
     */
    public AppStateStore createStore() {
        return new AppStateStore(context);
    }

    /**
     * Null when no metering data is stored for the app id.
     */
    public HashMap<String, String> getSettings(String appId) {
        if (!loadSettings(appId)) {
            return null;
        }
        return cache.get(appId);
    }

    /**
     * Parses the json.
     * 
     * @param data the data
     * @return the hash map
     */
    public HashMap<String, String> parseJson(String data) {
        JsonExtractor jsonExtractor = new JsonExtractor();
        try {
            // A failed parse is only logged. Extraction is still attempted and may fail or return
            // null.
            jsonExtractor.loadJson(data, false);
        } catch (CspGeneralException e) {
            LogManager.error("TAG",
                    "Exception in CspJsonSerializer loadJSON" + e.getMessage());
        }

        HashMap<String, String> ppVersionMap = null;

        try {
            ppVersionMap = jsonExtractor.getAllKeyValues();
        } catch (Exception e) {
            LogManager.error("TAG",
                    "Exception in ppVersionMap" + e.getMessage());
        }
        return ppVersionMap;
    }

}
