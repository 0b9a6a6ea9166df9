package com.zenrivio.admediation.facebook;

import android.util.Log;

import com.zenrivio.admediation.Ad;
import com.zenrivio.admediation.AdError;
import com.zenrivio.android.configurations.core.ConfigurationRegistry;
import com.zenrivio.android.diagnostics.Log2;

/**
 * Helper to keep preloaded ads per placement id
 */
public class PreloadAdCache {

    /**
     * This holds one preloaded ad for a placement, the time it was stored and its load error
     * result.
     */
    class CachedAd {
        Ad adData;
        long timestamp;
        AdError result;

        public Ad getAdData() {
            return adData;
        }

        public void setAdData(Ad adData) {
            this.adData = adData;
        }

        public void setResult(AdError result) {
            this.result = result;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public AdError getResult() {
            return result;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * The instance is created on the first getInstance call and reused after that.
     */
    private static PreloadAdCache instance;
    private final String tag = PreloadAdCache.class.getSimpleName();
    private final String validIntervalKey = "preload_ad_valid_interval";

    private CachedAdStore store;

    public static PreloadAdCache getInstance() {
        if (instance == null) {
            instance = new PreloadAdCache();
        }
        return instance;
    }

    /**
     * return the cached ad for  placement id
     *
     * @param placementId placement id
     * @return the cached ad, or null if none
     */
    public CachedAd getCachedAd(String placementId) {
        return getStore().getCachedAd(placementId);
    }

    /**
     * cache the ad for placement id
     *
     * @param placementId placement id
     * @param cachedAd      cached ad object
     */
    public void putCachedAd(String placementId, CachedAd cachedAd) {
        getStore().putCachedAd(placementId, cachedAd);
    }

    /**
     * The store is created on first use.
     */
    public CachedAdStore getStore() {
        if (store == null) {
            store = new CachedAdStore();
        }
        return store;
    }

    /**
     * remove the cached data
     *
     * @param placementId placement id
     */
    public void removeCachedAd(String placementId) {
        getStore().removeCachedAd(placementId);
    }

    /**
     * check if  ad data is valid
     *
     * @param placementId placement id
     * @return true if an ad is cached and still within the configured valid interval
     */
    public boolean isAdValid(String placementId) {
        CachedAd cachedAd = getCachedAd(placementId);
        // The ad is valid while its age in milliseconds is at most the configured interval. For
        // example, with an interval of 60000, an ad stored at t is still valid at t+60000 but not
        // at t+60001. Expired entries are not removed here.
        boolean result = (cachedAd != null) &&
                (System.currentTimeMillis() - cachedAd.getTimestamp() <= getConfigLong(validIntervalKey));

        if (!result) {
            if (Log2.isLoggable(tag, Log.DEBUG)) {
                Log2.debug(tag, " preload ad not available ");
            }
        }
        return result;
    }

    /**
     *   Return Long value from configuration
     * @param key configuration key
     * @return the configured value
     */
    public long getConfigLong(String key) {
        return ConfigurationRegistry.getConfigLoader().getLong(key);
    }

}
