/*
 * Keeps a process-wide in-memory stock of loaded ads for each placement, topped up to the store's
 * configured limit. fillCache works out how many ads a placement is short and queues that many
 * placement ids. A single chain of requests then works through the queue: each
 * DelegatingAdProvider load reports back to onAdLoaded or onAdFailed, which drop queue entries and
 * call cacheNext for the next one. Consumers take ads out with pollAd. The queue, the caching flag
 * and the context are shared fields, and fillCache must run first because it sets the context that
 * cacheNext hands to each provider.
 */
package com.zenrivio.admediation.facebook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.zenrivio.admediation.Ad;
import com.zenrivio.admediation.AdError;
import com.zenrivio.admediation.AdLoader;
import com.zenrivio.admediation.manager.AdOfferStore;
import com.zenrivio.android.configurations.core.ConfigurationRegistry;
import com.zenrivio.android.diagnostics.Log2;

import java.util.ArrayList;

public class AdCache implements AdLoader.AdListener {

    @SuppressLint("StaticFieldLeak")
    private static AdCache instance = new AdCache();
    private final String tag = getClass().getName();
    private Context context;
    private AdOfferStore store;
    private AdMemoryCache memoryCache;
    private ArrayList<String> pendingRequests = new ArrayList<>();
    private boolean caching = false;

    private AdCache() {
    }

    public static AdCache getInstance() {
        return instance;
    }

    /**
     * Returns the per-placement cache limit from the store, which fillCache treats as the target
     * count.
     */
    public int countInStore(AdOfferStore store, String placementId) {
        return store.getFacebookAdCacheLimit(placementId);
    }

    public int countInMemory(AdMemoryCache memoryCache, String placementId) {
        return memoryCache.countAds(placementId);
    }

    public DelegatingAdProvider createCachingLoader(Context context) {
        return new DelegatingAdProvider(context);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        ad.setTimestamp(System.currentTimeMillis());
        getMemoryCache().addAd(ad.getPlacementId(), ad);
        if (Log2.isLoggable(tag, Log.DEBUG))
            Log2.debug(tag + ">>>>>", " >>>>> Saving Ad in the cache with pid: " + ad.getPlacementId());
        // Consumes one queued request per loaded ad; the size check avoids an
        // IndexOutOfBoundsException on an empty queue.
        if (pendingRequests.size() > 0)
            pendingRequests.remove(0);
        cacheNext();
    }

    public void fillCache(String placementId) {
        context = ConfigurationRegistry.getAppContext();
        store = getStore(context);
        memoryCache = getMemoryCache();
        int numAdsinStore = countInStore(store, placementId);
        int numAdsInCache = countInMemory(memoryCache, placementId);
        // With a limit of 3 and 1 valid ad in memory, the placement is queued twice. A placement
        // already in the queue is skipped, so repeated calls do not pile up requests. If memory
        // holds more than the limit, the loop adds nothing.
        if (numAdsInCache != numAdsinStore && !pendingRequests.contains(placementId)) {
            for (int i = 0; i < numAdsinStore - numAdsInCache; i++)
                pendingRequests.add(placementId);
            if (!caching) {
                startCaching();
            }
        }
    }

    @Override
    public void onAdFailed(String pid, AdError adError) {
        // A failure drops every queued entry for that placement, not just one, so it is not
        // requested again in this run.
        while (pendingRequests.contains(pid))
            pendingRequests.remove(pid);
        if (Log2.isLoggable(tag, Log.DEBUG))
            Log2.debug(tag + ">>>>>", ">>>> received error while caching ads with Pid: " + pid);
        cacheNext();
    }

    public Ad pollAd(String pId) {
        return getMemoryCache().pollAd(pId);
    }

    public AdOfferStore getStore(Context context) {
        if (store == null) {
            store = new AdOfferStore(context);
        }
        return store;
    }

    /**
     * Ends the chain by clearing the flag when the queue is empty, which lets the next fillCache
     * start it again. Otherwise it asks a fresh provider for three ads for the head placement.
     */
    public void cacheNext() {
        if (pendingRequests.size() == 0) {
            caching = false;
            return;
        }
        DelegatingAdProvider provider = createCachingLoader(context);
        provider.setListener(this);
        provider.loadAdWhenConfigured(pendingRequests.get(0), 3);
    }

    public void startCaching() {
        // Only the first request starts on this thread. Later ones start from whichever thread
        // delivers each result. The flag is set before the thread starts, so a second fillCache
        // meanwhile does not start another.
        caching = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                cacheNext();
            }
        }).start();
    }

    /**
     * Created lazily and kept for the life of the process, since the singleton holds it.
     */
    public AdMemoryCache getMemoryCache() {
        if (memoryCache == null) {
            memoryCache = new AdMemoryCache();
        }
        return memoryCache;
    }


}
