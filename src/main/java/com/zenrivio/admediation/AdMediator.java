package com.zenrivio.admediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.admediation.analytics.DirectAdAnalytics;
import com.zenrivio.admediation.analytics.DirectAdAnalytics.DirectAdAnalyticsAction;
import com.zenrivio.admediation.analytics.FBAnalytics;
import com.zenrivio.admediation.analytics.FBAnalytics.FBAnalyticsAction;
import com.zenrivio.admediation.analytics.PointproductAnalytics;
import com.zenrivio.admediation.analytics.PointproductAnalytics.PointProductActions;
import com.zenrivio.admediation.analytics.TwoclickAdAnalytics;
import com.zenrivio.admediation.analytics.TwoclickAdAnalytics.TwoclickAdAnalyticsAction;
import com.zenrivio.admediation.layout.selection.LayoutSelector;
import com.zenrivio.admediation.layout.selection.OfferLayoutSelector;
import com.zenrivio.admediation.offer.weighting.LayoutResolver;
import com.zenrivio.admediation.offer.weighting.WeightedOfferSelector;
import com.zenrivio.admediation.manager.AdOfferStore;
import com.zenrivio.admediation.utils.AdUtils;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.configurations.core.ConfigurationRegistry;
import com.zenrivio.android.configurations.core.manager.ConfigCallback;
import com.zenrivio.android.configurations.core.manager.ConfigLoader;
import com.zenrivio.android.diagnostics.Log2;

import java.security.InvalidParameterException;

/**
 * Handles one load at a time and forwards results to the listener on the UI thread. The public
 * factory methods let subclasses swap in collaborators.
 */
public class AdMediator implements AdLoader, AdLoader.AdListener {
    private Context context;
    private String placementId;
    private int adType;
    private String offerId;
    private AdLoader network;
    private AdListener listener;
    /**
     * True from network selection until a load, failure or timeout ends the request. Failures
     * found before an offer is chosen never set it.
     */
    private boolean loading = false;
    /**
     * Counts the requests that reached network selection, so a direct network's late result is
     * told apart from the current request's.
     */
    private int requestId = 0;

    /**
     * Bound to the main looper, so the timeout runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };
    /**
     * Wall-clock milliseconds; the durations derived from it are clamped to 0 if the clock moves
     * back.
     */
    private long startTime;

    private static final String TAG = AdMediator.class.getName();

    public AdMediator(Context context) {
        this.context = context;
    }

    @Override
    public void showAd(Ad ad, boolean preload) {
        // Mediation only picks offers and networks; callers use loadAd().
        throw new UnsupportedOperationException("API Not Implemented");
    }

    @Override
    public void setListener(AdListener listener) {
        // Only a preload may run without a listener; an explicit null is rejected.
        if (listener == null) {
            throw new InvalidParameterException("Ad Listener object cannot be null");
        }
        this.listener = listener;
    }

    @Override
    public void loadAdWhenConfigured(final String placementID, final int adType) {
        ConfigurationRegistry.getConfigLoader().addCallback(new ConfigCallback() {
            @Override
            public void onLoad() {
                // Loads triggered by configuration loading are always preloads.
                loadAd(placementID, adType, true);
            }
        });
    }

    @Override
    public void loadAd(String placementID, int adType, boolean preload) {
        if ((placementID == null) || placementID.isEmpty()) {
            throw new InvalidParameterException("Invalid Ad Placement ID");
        }
        // accepted ad types are 1, 2, 3 and 5 (two click ads)
        if ((1 != adType) && (2 != adType)
                && (3 != adType)
                && (5 != adType)) {
            throw new InvalidParameterException("Unrecognized Ad Type");
        }
        // A second request is rejected with an exception rather than reported through the
        // listener.
        if (loading) {
            throw new UnsupportedOperationException("AdMediator can only load one Ad at a time");
        }
        // Stored before any check, so failure callbacks and analytics report this placement.
        this.placementId = placementID;
        this.adType = adType;
        startTime = System.currentTimeMillis();

        if (adType == 5) {
            trackTwoClickAdRequest();
        } else {
            trackAdRequest();
        }

        if (!isShowAdsEnabled()) {
            // A fresh copy that still equals the constant, since equals() compares code and
            // message.
            postAdFailed(this.placementId, new AdError(AdError.NO_ADS_FOR_USER.getErrorType(),
                    AdError.NO_ADS_FOR_USER.getErrorMessage()));
        } else {
            if ((5 == adType)
                    && !getConfiguration().getBoolean(CFG_SHOW_TWO_CLICK_ADS)) {
                postAdFailed(this.placementId, new AdError(AdError.TWO_CLICK_DISABLED.getErrorType(),
                        AdError.TWO_CLICK_DISABLED.getErrorMessage()));
            } else {
                this.offerId = selectOffer();
                if (TextUtils.isEmpty(offerId)) {
                    postAdFailed(this.placementId, new AdError(AdError.NO_OFFER.getErrorType(),
                            AdError.NO_OFFER.getErrorMessage()));
                } else {
                    // Set before selecting the network, because onAdLoaded() ignores results while
                    // loading is false.
                    loading = true;
                    requestId++;
                    network = selectNetwork(preload);

                    // Called after the network is chosen; a Facebook offer gets no timeout.
                    scheduleTimeout(getTimeoutPeriod());
                }
            }
        }
    }

    @Override
    public void onAdFailed(String placementId, AdError error) {
        // Unlike onAdLoaded(), every failure that reaches here is tracked and forwarded, including
        // those posted before loading started. A direct network's late failures stop before it.
        loading = false;
        
        long duration = System.currentTimeMillis() - startTime;
        // If the clock moved back, so that now is 500 ms before startTime, 0 is reported instead
        // of -500.
        duration = (0 <= duration) ? duration : 0; // track non-negative values, in milliseconds
        
        trackAdFailure(String.valueOf(error.getErrorType()), duration);
        notifyAdFailed(placementId, error);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // A load that arrives after a timeout is dropped, because the posted failure clears
        // loading.
        if (loading) {
            loading = false;
            
            long duration = System.currentTimeMillis() - startTime;
            duration = (0 <= duration) ? duration : 0; // track non-negative values, in milliseconds
            
            if (ad.getAdType() == 5) {
                // Two-click analytics takes an int, so the duration is narrowed here.
                trackTwoClickAdLoaded((int) duration);
            } else {
                trackAdLoaded(duration, ad);
            }
            notifyAdLoaded(ad);
        }
    }

    /**
     * Prepares an interstitial ad with the given <code>placemendID</code> on the Facebook
     * network.
     * 
     * @param placementID The ad's placement ID
     * @param adType The type of the ad to load, must be 3
     */
    @Override
    public void prepareAd(String placementID, int adType, boolean preload) {
        if ((placementID == null) || placementID.isEmpty()) {
            throw new InvalidParameterException("Invalid Ad Placement ID");
        }
        if (3 != adType) {
            throw new InvalidParameterException("Unrecognized Ad Type");
        }
        this.placementId = placementID;
        // Does not set loading or a listener on the prepared loader.
        this.network = prepareFacebookAd(preload);
    }

    private AdLoader selectNetwork(boolean preload) {
        AdLoader network;
        // Only the "facebook" offer uses the Facebook loader; every other offer goes direct.
        // offerId is non-empty here.
        if (offerId.equals(FACEBOOK_OFFER)) {
            network = loadFacebookAd(preload);
        } else {
            network = loadDirectAd(preload);
        }
        return network;
    }

    private AdLoader loadDirectAd(boolean preload) {
        AdInfoImpl request = createAdRequest();
        request.setAdNetwork(AdNetwork.Type.DIRECT);
        request.setOfferId(offerId);
        request.setLayout(selectLayout());
        request.setAdType(adType);
        // The view type is looked up by placement and offer id.
        request.setSourceUrl(lookupConfigValue(placementId, offerId));

        AdLoader network = createNetwork(AdNetwork.Type.DIRECT);
        final int current = requestId;
        // A result that comes after this request ended (by timeout) or after a newer request began
        // is dropped.
        network.setListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                if (current == requestId) {
                    AdMediator.this.onAdLoaded(ad);
                }
            }

            @Override
            public void onAdFailed(String placementId, AdError error) {
                if (loading && current == requestId) {
                    AdMediator.this.onAdFailed(placementId, error);
                }
            }
        });
        network.showAd(request, preload);
        return network;
    }

    private AdLoader loadFacebookAd(boolean preload) {
        AdLoader network = null;

        if (!isSkipFacebookCheck() && !isNetworkAvailable()) {
            // Called directly rather than posted; the listener is still notified through the UI
            // thread, and null is returned as the network.
            onAdFailed(placementId, AdError.NETWORK_ERROR);
        } else {
            network = createNetwork(AdNetwork.Type.FAN);

            network.setListener(this);
            // Always loads type 3, whatever adType was requested.
            network.loadAd(placementId, 3, preload);
        }
        return network;
    }

    private AdLoader prepareFacebookAd(boolean preload) {
        AdLoader network = null;

        if (!isSkipFacebookCheck() && !isNetworkAvailable()) {
            onAdFailed(placementId, AdError.NETWORK_ERROR);
        } else {
            network = createNetwork(AdNetwork.Type.FAN);
            network.prepareAd(placementId, 3, preload);
        }
        return network;
    }

    private void scheduleTimeout(long duration) {
        // Facebook loads rely on that loader's own callbacks for completion.
        if (!offerId.equals(FACEBOOK_OFFER)) {
            getHandler().postDelayed(timeoutTask, duration);
        }
    }

    public void onTimeout() {
        // No-op unless a load is still pending.
        if (loading) {
            long duration = System.currentTimeMillis() - startTime;
            duration = (0 <= duration) ? duration : 0; // track non-negative values, in milliseconds
            
            if (offerId.equals(FACEBOOK_OFFER)) {
                trackFacebookAdFailure(
                        String.valueOf(AdError.TIMEOUT.getErrorType()),
                        duration);
            } else {
                trackDirectAdFailure(
                        String.valueOf(AdError.TIMEOUT.getErrorType()),
                        duration);
            }
            // The posted failure also runs trackAdFailure, so a timeout is recorded twice: once
            // per network and once in the point-product analytics.
            postAdFailed(placementId, AdError.TIMEOUT);
        }
    }

    private String selectOffer() {
        // A new store and resolver on each call. An empty or null result ends the load with
        // NO_OFFER.
        LayoutResolver resolver = createLayoutResolver(createAdStore(context));

        String offer = resolver.resolve(placementId);

        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "Selected offer " + offer + " for placement " + placementId);
        }
        return offer;
    }

    private String selectLayout() {
        LayoutSelector layouts = createLayoutProvider(createAdStore(context));
        String layout = layouts.selectLayout(offerId);

        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "Selected layout " + layout + " for offer " + offerId);
        }
        return layout;
    }

    public void notifyAdLoaded(final Ad ad) {
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A preload sets no listener; its result is dropped.
                if (listener != null) {
                    listener.onAdLoaded(ad);
                }
            }
        });
    }

    /**
     * The method checks if show ads is enabled.
     *
     * @return A boolean which shows if the ads can be displayed or not.
     */
    public boolean isShowAdsEnabled() {
        return getConfiguration().getBoolean(CFG_SHOW_ADS);
    }

    /**
     * The method checks if the facebook network check is skipped.
     *
     * @return A boolean which shows if the network check for facebook is skipped or not.
     */
    public boolean isSkipFacebookCheck() {
        return getConfiguration().getBoolean(CFG_SKIP_FACEBOOK_CHK);
    }

    /**
     * The method return a config loader class.
     *
     * @return A config loader class.
     */
    public ConfigLoader getConfiguration() {
        return ConfigurationRegistry.getConfigLoader();
    }

    /**
     * The method that tracks an ad failure.
     *
     * @param errorCode A string which represents the error code of an ad failure.
     * @param timeElapsed Time elapsed in milliseconds.
     */
    private void trackAdFailure(final String errorCode, final long timeElapsed) {
        PointproductAnalytics analytics = createPointproductAnalytics(
                PointProductActions.AD_FAILURE);
        analytics.setPlacementId(this.placementId);
        analytics.setAdValue(timeElapsed);
        analytics.setFailureReason(errorCode);

        analytics.trackAction();
    }

    /**
     * The method that tracks a Facebook ad failure.
     *
     * @param errorCode A string which represents the error code of an ad failure.
     * @param timeElapsed Time elapsed in milliseconds.
     */
    private void trackFacebookAdFailure(final String errorCode, final long timeElapsed) {
        FBAnalytics analytics = new FBAnalytics(FBAnalyticsAction.ADS_FACEBOOK_FAILURE);
        analytics.setPlacementId(this.placementId);
        analytics.setFailureReason(errorCode);
        analytics.setAdValue(timeElapsed);

        analytics.trackAction();
    }

    public boolean isNetworkAvailable() {
        return AdUtils.isNetworkAvailable(context);
    }

    /**
     * The method that runs onAdFailed() on the UI thread.
     *
     * @param placementId Placement ID of the ad failed.
     * @param error Instance of the AdError class.
     */
    public void postAdFailed(final String placementId, final AdError error) {
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onAdFailed(placementId, error);
            }
        });
    }

    /**
     * The method that notifies an ad failed error message on the UI thread.
     *
     * @param placementId Placement ID of the ad failed.
     * @param error Instance of the AdError class.
     */
    public void notifyAdFailed(final String placementId, final AdError error) {
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A preload sets no listener; its failure is dropped.
                if (listener != null) {
                    listener.onAdFailed(placementId, error);
                }
            }
        });
    }

    /**
     * @return The load timeout in milliseconds.
     */
    public long getTimeoutPeriod() {
        // Milliseconds, read from configuration on each load.
        return ConfigurationRegistry.getConfigLoader().getLong(CFG_TIMEOUT_PERIOD);
    }

    /**
     * The factory method that creates an AdInfoImpl class.
     *
     * @return A new AdInfoImpl instance.
     */
    public AdInfoImpl createAdRequest() {
        return new AdInfoImpl(placementId);
    }

    /**
     * The factory method that creates a PointproductAnalytics class.
     *
     * @param actionType One of the PointproductActions values.
     * @return A new PointproductAnalytics instance.
     */
    public PointproductAnalytics createPointproductAnalytics(final PointProductActions actionType) {
        return new PointproductAnalytics(actionType);
    }

    /**
     * The factory method that creates an TwoclickAdAnalytics class.
     *
     * @param actionType Action type of this instance.
     * @return A new TwoclickAdAnalytics instance.
     */
    public TwoclickAdAnalytics createTwoclickAnalytics(TwoclickAdAnalyticsAction actionType) {
        return new TwoclickAdAnalytics(actionType);
    }

    /**
     * The factory method that creates an DirectAdAnalytics class.
     *
     * @return A new DirectAdAnalytics instance.
     */
    public DirectAdAnalytics createDirectAnalytics() {
        return new DirectAdAnalytics(DirectAdAnalyticsAction.AD_FAILURE);
    }

    /**
     * The factory method that creates an AdOfferStore class.
     *
     * @param context Application context.
     * @return A new AdOfferStore instance.
     */
    public AdOfferStore createAdStore(Context context) {
        return new AdOfferStore(context);
    }

    private String lookupConfigValue(final String placementId, final String network) {
        AdOfferStore store = createAdStore(this.context);
        return store.getSupportedViewType(placementId, network);
    }

    public AdLoader createNetwork(final AdNetwork.Type type) {
        if (type == AdNetwork.Type.FAN) {
            // Any type other than FAN gets the direct-ad proxy.
            return new com.zenrivio.admediation.facebook.FacebookAdLoader(context);
        } else {
            return new com.zenrivio.admediation.directad.AdLoaderProxy(context);
        }
    }

    /**
     * The factory method that creates a LayoutResolver class.
     *
     * @param retriever An AdOfferStore instance.
     * @return A new LayoutResolver instance.
     */
    public LayoutResolver createLayoutResolver(final AdOfferStore retriever) {
        return new WeightedOfferSelector(retriever);
    }

    /**
     * The factory method that creates a LayoutSelector class.
     *
     * @param retriever An AdOfferStore instance.
     * @return A new LayoutSelector instance.
     */
    public LayoutSelector createLayoutProvider(final AdOfferStore retriever) {
        return new OfferLayoutSelector(retriever);
    }

    public Handler getHandler() {
        return handler;
    }

    private void trackTwoClickAdLoaded(final int timeElapsed) {
        TwoclickAdAnalytics analytics = createTwoclickAnalytics(
                TwoclickAdAnalyticsAction.TWOCLICK_POINTPRODUCT_ON_AD_LOADED);
        analytics.setPlacementId(this.placementId);
        analytics.setAdValue(timeElapsed);

        analytics.trackAction();
    }

    private void trackDirectAdFailure(final String errorCode, final long timeElapsed) {
        DirectAdAnalytics analytics = createDirectAnalytics();
        analytics.setOffer(this.offerId);
        analytics.setFailureReason(errorCode);
        analytics.setAdValue(timeElapsed);
        analytics.setPlacementId(this.placementId);

        analytics.trackAction();
    }

    private void trackAdLoaded(final long timeElapsed, final Ad ad) {
        PointproductAnalytics analytics = createPointproductAnalytics(PointProductActions.AD_ONLOADED);
        analytics.setPlacementId(this.placementId);
        analytics.setAdValue(timeElapsed);
        if (ad.getAdNetwork() == AdNetwork.Type.DIRECT) {
            analytics.setNetwork("Direct");
            analytics.setOffer(this.offerId);
            analytics.setLayout(ad.getLayout());
        } else {
            analytics.setNetwork("Facebook");
            // Facebook ads have no layout here, so an empty string is reported.
            analytics.setLayout("");
        }

        analytics.trackAction();
    }

    private void trackAdRequest() {
        PointproductAnalytics analytics = createPointproductAnalytics(PointProductActions.AD_REQUEST);
        // Tracked before an offer is chosen, so the network is always reported as "Direct".
        analytics.setNetwork("Direct");
        analytics.setPlacementId(this.placementId);

        analytics.trackAction();
    }

    private void trackTwoClickAdRequest() {
        TwoclickAdAnalytics analytics = createTwoclickAnalytics(
                TwoclickAdAnalyticsAction.TWOCLICK_POINTPRODUCT_AD_REQUEST);
        analytics.setPlacementId(this.placementId);

        analytics.trackAction();
    }

    /**
     * Keys read from the configuration loader.
     */
    private static final String CFG_SHOW_ADS = "show_ads";
    private static final String CFG_SHOW_TWO_CLICK_ADS = "show_two_click_ads";
    private static final String CFG_SKIP_FACEBOOK_CHK = "skip_facebook_network_check";
    private static final String CFG_TIMEOUT_PERIOD = "timeout_period";
    private static final String FACEBOOK_OFFER = "facebook";

}
