package com.zenrivio.admediation.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenrivio.admediation.Ad;
import com.zenrivio.admediation.AdError;
import com.zenrivio.admediation.utils.AdUtils;
import com.zenrivio.android.configurations.core.ConfigurationRegistry;
import com.zenrivio.android.diagnostics.Log2;

/**
 * Enables loading of ad provider and calls the provider to load and show the ad.
 */
public class FacebookAdLoader implements com.zenrivio.admediation.AdLoader, com.zenrivio.admediation.AdLoader.AdListener {

    /**
     * Shared by all instances. It is created once on the main looper and reused by every
     * scheduleTimeout, so removeCallbacks reaches every posted task.
     */
    static Handler timeoutHandler = null;
    private final String tag = FacebookAdLoader.class.getSimpleName();
    private AdListener listener;
    private Context context;
    /**
     * Only the most recently scheduled task is held, so only that one can be cancelled when a
     * result arrives.
     */
    private TimeoutTask timeoutTask;
    private com.zenrivio.admediation.AdLoader adProvider;
    private AdCache cache;
    /**
     * Set only by prepareAd and cleared by every other request. It decides whether a result goes
     * to the preload store or to the listener.
     */
    private boolean preloading = false;

    /**
     * Creates Ad provider when an instance of this class is created.
     */

    public FacebookAdLoader(Context ctx) {
        this.context = ctx;
        this.adProvider = getAdProvider();
        cache = getCache();
    }

    public AdCache getCache() {
        if (this.cache == null)
            this.cache = AdCache.getInstance();

        return this.cache;
    }

    public void deliverPreloadedAd(Context ctx, String placementId) {
        if (!AdUtils.isNetworkAvailable(ctx)) {
            onAdFailed(placementId, AdError.NETWORK_ERROR);
        } else {
            fetchFromPreloadStore(placementId);
        }
    }

    /**
     * Called when an ad has been loaded; keeps it for preload or hands it to the listener.
     *
     * @param ad
     */
    @Override
    public void onAdLoaded(final Ad ad) {
        // The pending timeout is cancelled first so that onTimeout does not also report this
        // request.
        cache = getCache();
        if (timeoutHandler != null)
            timeoutHandler.removeCallbacks(timeoutTask);

        if (preloading) {
            // If preloading is required the we need to prepare to load the ad.
            if (Log2.isLoggable(tag, Log.DEBUG)) {
                Log2.debug(tag, " preload ad storing in to  preload store  placement Id: " + ad.getPlacementId());
                Log2.debug(tag + ">>>>>", "Ad Receved for Preload. SAvin AD in Preload");
            }
            storePreloadedAd(ad);
        } else {
            // If preloading is not required, return the received ad and refill the cache.
            if (listener != null) {
                if (Log2.isLoggable(tag, Log.DEBUG)) {
                    Log2.debug(tag + ">>>>>", "Returning Ad received from Facebook. No Cache, No Preload. Direct Ad from facebook");
                }
                listener.onAdLoaded(ad);
            }
            // Every ad handed to the listener is followed by a top-up of the in-memory cache for
            // its placement.
            cache.fillCache(ad.getPlacementId());
        }
    }

    /**
     * Displays the instance of loaded ad.
     */
    @Override
    public void showAd(Ad ad, boolean isActive) {
        // A valid preload entry is used before the provider is asked. The same order holds in both
        // load methods.
        preloading = false;
        if (isCached(ad.getPlacementId()))
            deliverPreloadedAd(context, ad.getPlacementId());
        else {
            com.zenrivio.admediation.AdLoader provider = getAdProvider();
            if (provider != null) {
                provider.showAd(ad, isActive);
                // The listener is set after the request call, so the provider's results come back
                // to this loader's onAdLoaded and onAdFailed.
                provider.setListener(this);
            }
            scheduleTimeout(getTimeoutPeriod(), ad.getPlacementId());
        }
    }

    /**
     * Sets the listener to handle events occurred while ad is loaded.
     */

    @Override
    public void setListener(AdListener adListener) {
        this.listener = adListener;
    }

    /**
     * Loads an ad for the placement, using the preload store when it holds a valid entry.
     *
     * @param placementId
     * @param numAds
     */

    @Override
    public void loadAdWhenConfigured(String placementId, final int numAds) {
        preloading = false;
        if (isCached(placementId))
            deliverPreloadedAd(context, placementId);
        else {
            com.zenrivio.admediation.AdLoader provider = getAdProvider();
            if (provider != null) {
                provider.loadAdWhenConfigured(placementId, numAds);
                provider.setListener(this);
            }
            scheduleTimeout(getTimeoutPeriod(), placementId);
        }

    }

    /**
     * Separate method to load ad.
     *
     * @param placementId
     * @param numAds
     * @param isActive
     */

    @Override
    public void loadAd(String placementId, final int numAds, boolean isActive) {
        preloading = false;
        if (isCached(placementId))
            deliverPreloadedAd(context, placementId);
        else {
            com.zenrivio.admediation.AdLoader provider = getAdProvider();
            if (provider != null) {
                provider.loadAd(placementId, numAds, isActive);
                provider.setListener(this);
            }
            scheduleTimeout(getTimeoutPeriod(), placementId);
        }
    }

    @Override
    public void onAdFailed(final String placementId, final AdError adError) {
        if (timeoutHandler != null)
            timeoutHandler.removeCallbacks(timeoutTask);

        if (preloading) {
            if (Log2.isLoggable(tag, Log.DEBUG)) {
                Log2.debug(tag, " preload  aderror   storing in to  preload store  placement Id: " + placementId);
            }
            if (Log2.isLoggable(tag, Log.DEBUG))
                Log2.debug(tag + ">>>>>", "Error received for Preload Ad request. Saving error in Preload Ad");
            // While preloading, the error is stored rather than reported. It is delivered later
            // through fetchFromPreloadStore.
            storePreloadError(placementId, adError);
        } else {
            // Network errors go straight to the listener. Other errors fall back to an ad from the
            // in-memory cache.
            if (adError.getErrorType() == AdError.NETWORK_ERROR.getErrorType()) {
                if (listener != null) {
                    if (Log2.isLoggable(tag, Log.DEBUG))
                        Log2.debug(tag + ">>>>>", "No Network available, So returning error");
                    listener.onAdFailed(placementId, adError);
                }
            } else {
                Ad ad = getCache().pollAd(placementId);
                if (ad == null) {
                    if (listener != null) {
                        if (Log2.isLoggable(tag, Log.DEBUG))
                            Log2.debug(tag + ">>>>>", "No Cached Ad Available in cache, so returning Error");
                        listener.onAdFailed(placementId, adError);
                    }
                } else {
                    if (listener != null) {
                        if (Log2.isLoggable(tag, Log.DEBUG))
                            Log2.debug(tag + ">>>>>", "Picked an Ad from cache");
                        listener.onAdLoaded(ad);
                    }
                }
            }
        }
    }

    public boolean isCached(String pid) {
        return PreloadAdCache.getInstance().isAdValid(pid);

    }

    public TimeoutTask createTimeoutTask() {
        TimeoutTask timeoutTask = null;
        if (null == timeoutTask)
            timeoutTask = new TimeoutTask();
        return timeoutTask;
    }

    public void storePreloadedAd(Ad ad) {
        {
            if (Log2.isLoggable(tag, Log.DEBUG))
                Log2.debug(tag + ">>>>>", "Preload: Storing Ad for Preload");
            // CachedAd is an inner class, so it is created through the PreloadAdCache instance.
            PreloadAdCache.CachedAd cachedAd = PreloadAdCache.getInstance().new CachedAd();
            cachedAd.setAdData(ad);
            // A null result marks the entry as a successful load.
            cachedAd.setResult((AdError) null);
            cachedAd.setTimestamp(System.currentTimeMillis());
            PreloadAdCache.getInstance().putCachedAd(ad.getPlacementId(), cachedAd);
        }
    }

    public void storePreloadError(String pid, AdError adError) {
        {
            if (Log2.isLoggable(tag, Log.DEBUG))
                Log2.debug(tag + ">>>>>", "Preload: Storing Error for Preload");
            PreloadAdCache.CachedAd cachedAd = PreloadAdCache.getInstance().new CachedAd();
            cachedAd.setAdData((Ad) null);
            cachedAd.setResult(adError);
            cachedAd.setTimestamp(System.currentTimeMillis());
            PreloadAdCache.getInstance().putCachedAd(pid, cachedAd);
        }
    }

    public long getTimeoutPeriod() {
        // This value is passed to postDelayed, so it is read as milliseconds.
        return ConfigurationRegistry.getConfigLoader().getLong("timeout_period");
    }

    /**
     * Called from TimeoutTask when the ad request took too long; falls back to a cached ad
     * or reports a timeout error.
     */
    public void onTimeout(String placementId) {

        // While preloading, a timeout is stored as a TIMEOUT error in the preload store via
        // onAdFailed. Otherwise the provider's listener is cleared and a cached ad is returned if
        // one exists.
        com.zenrivio.admediation.AdLoader provider = getAdProvider();
        if (preloading) {
            if (Log2.isLoggable(tag, Log.DEBUG))
                Log2.debug(tag + ">>>>>", "Timeout occured while loading preload Ad. Saving timeout error in Preload");
            onAdFailed(placementId, AdError.TIMEOUT);
        } else {
            provider.setListener(null);
            Ad ad = getCache().pollAd(placementId);
            if (ad == null) {
                if (Log2.isLoggable(tag, 3))
                    Log2.debug(tag + ">>>>>", "Timeout occurred while loading ad. Returning Error as No Cached Ads available");
                if (listener != null)
                    listener.onAdFailed(placementId, AdError.TIMEOUT);
            } else {
                if (listener != null) {
                    if (Log2.isLoggable(tag, Log.DEBUG))
                        Log2.debug(tag + ">>>>>", "Timeout occurred while loading ad. Returning Ads from Cache");
                    listener.onAdLoaded(ad);
                }
            }
        }
    }

    /**
     * Request for ad preparation for specified maximum number of ads.
     * The result is kept in the preload store.
     *
     * @param placementId       specified placement id for which ad to be preloaded
     * @param maxAdCntPerPlcmnt specified maximum number of ads limit.
     * @param isActive          is context Active of not.
     */

    @Override
    public void prepareAd(String placementId, final int maxAdCntPerPlcmnt, boolean isActive) {
        // Initially, we shall wish to preload ads. This boolean flag will be checked to figure out
        // what to do once a response is ready, cache it or show it immediately.
        preloading = true;
        // Preloading uses the provider's plain loadAd. The preloading flag routes the result into
        // the preload store.
        com.zenrivio.admediation.AdLoader provider = getAdProvider();
        if (provider != null) {
            provider.loadAd(placementId, maxAdCntPerPlcmnt, isActive);
            provider.setListener(this);
        }
        scheduleTimeout(getTimeoutPeriod(), placementId);
    }

    public void fetchFromPreloadStore(String pid) {
        // Callers reach this only after isCached reported a valid entry for pid.
        PreloadAdCache.CachedAd cachedAd = PreloadAdCache.getInstance().getCachedAd(pid);
        Ad ad = cachedAd.getAdData();
        if (ad != null) {
            if (Log2.isLoggable(tag, Log.DEBUG))
                Log2.debug(tag, " preload ad fetching from preload store ");

            // preloading is false on this path, so the ad goes to the listener and the cache is
            // refilled.
            onAdLoaded(ad);
        } else if (cachedAd.getResult() != null) {
            // If error is Network related, check if some ad from cache is available. If yes then use it. Otherwise
            // Send the error.
            if (cachedAd.getResult().getErrorType() == AdError.NETWORK_ERROR.getErrorType()) {
                // onAdFailed returns network errors without trying the cache, so the cache is
                // checked here for a stored network error.
                Ad cacheAd = getCache().pollAd(pid);
                if (cacheAd != null) {
                    onAdLoaded(cacheAd);
                    // Once we get the Ad, we remove it from preload cache.
                    PreloadAdCache.getInstance().removeCachedAd(pid);
                    return;
                }
            }
            if (Log2.isLoggable(tag, Log.DEBUG))
                Log2.debug(tag, " preload ad error fetching from preload store ");
            onAdFailed(pid, cachedAd.getResult());
        }
        // The entry is removed on every path, so a preloaded result is delivered at most once.
        PreloadAdCache.getInstance().removeCachedAd(pid);
    }

    /**
     * Returns the provider that loads the ads, creating it on first use.
     */
    public com.zenrivio.admediation.AdLoader getAdProvider() {
        // Mode 0 makes the provider load single native ads.
        if (adProvider == null)
            adProvider = new DelegatingAdProvider(context, 0);

        return adProvider;
    }

    /**
     * Creates the main-thread handler used for the request timeout.
     */
    public Handler createHandler(String pid) {
        // The handler is bound to the main looper, so onTimeout always runs on the main thread.
        if (timeoutHandler == null)
            timeoutHandler = new Handler(Looper.getMainLooper());
        return timeoutHandler;
    }

    /**
     * Creates the task that runs when the ad request times out.
     */
    public TimeoutTask createTimeoutRunnable(String pid) {
        // The task is kept in the field so onAdLoaded and onAdFailed can cancel it.
        if (timeoutHandler != null && timeoutTask != null)
            timeoutHandler.removeCallbacks(timeoutTask);
        timeoutTask = createTimeoutTask();
        timeoutTask.setPlacementId(pid);
        return timeoutTask;
    }

    public void scheduleTimeout(long period, String pid) {
        createHandler(pid).postDelayed(createTimeoutRunnable(pid), period);
    }

    /**
     * Runs after the timeout period and reports a timeout for its placement.
     */
    class TimeoutTask implements Runnable {
        String placementId = "";

        public void setPlacementId(String pid) {
            placementId = pid;
        }

        @Override
        public void run() {
            onTimeout(placementId);
        }
    }
}
