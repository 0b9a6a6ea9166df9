package com.zenrivio.admediation.facebook;

import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

import java.util.HashMap;
import java.util.Map;

/**
 * data store class for Preload  Ads
 */
public class CachedAdStore {

    private final String TAG = CachedAdStore.class.getSimpleName();
    /**
     * The map holds one entry per placement id: put replaces any existing entry, and get returns
     * null when the placement id is absent.
     */
    private Map<String, PreloadAdCache.CachedAd> cachedAds;

    public CachedAdStore() {
        cachedAds = new HashMap<>();
    }

    /**
     * return the cached ad for  placement id
     *
     * @param placementId placement id
     * @return the cached ad, or null if none
     */
    public PreloadAdCache.CachedAd getCachedAd(String placementId) {
        return cachedAds.get(placementId);
    }

    /**
     * cache the ad for placement id
     *
     * @param placementId placement id
     * @param cachedAd      cached ad object
     */
    public void putCachedAd(String placementId, PreloadAdCache.CachedAd cachedAd) {
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            // Only the placement id is logged, not the ad.
            Log2.debug(TAG, " placemnet id " + placementId + " ad ");
        }
        cachedAds.put(placementId, cachedAd);
    }

    public void removeCachedAd(String placementId) {
        cachedAds.remove(placementId);
    }
}
