package com.zenrivio.admediation.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.ads.NativeAd;
import com.zenrivio.admediation.Ad;
import com.zenrivio.admediation.AdError;
import com.zenrivio.admediation.AdInfoImpl;
import com.zenrivio.admediation.AdLoader;
import com.zenrivio.admediation.AdNetwork;
import com.zenrivio.admediation.analytics.FBAnalytics;
import com.zenrivio.admediation.analytics.PointproductAnalytics;
import com.zenrivio.admediation.analytics.fbrevenue.FbAdRevenueTracker;
import com.zenrivio.admediation.manager.AdOfferStore;
import com.zenrivio.admediation.views.AdView;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.configurations.core.ConfigurationRegistry;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

/**
 * Ad fetch component responsible for requesting Facebook Audience Network ads
 */
public class FANNativeAdTemplate implements com.facebook.ads.NativeAdListener, AdLoader {

    /**
     * Tag for logging purpose
     */
    private final static String TAG = FANNativeAdTemplate.class.getName();

    /**
     * This value is the key for the layout lookup in getNetworkAdId, the view type lookup in
     * AdLoadRunnable and the offer id in configureAdRequest, so changing it changes all three.
     */
    private final String networkName = "facebook";

    /**
     * The layout configured for the facebook network
     */
    private String adUnitId = "";

    /**
     * This is overwritten by every AdLoadRunnable before its request starts, and
     * configureAdRequest and reportClick read it. It stays empty until the first load has run.
     */
    private String viewType = "";

    /**
     * The AdInfo instance which wraps meta data about the Facebook ad
     */
    private AdInfoImpl adData;

    /**
     * The reference used for logging purpose to correlate the impression and click back to ad request
     */

    private String placementId;

    /**
     * Reference to the Application context, used for creating the native ad and the ad stores
     */
    private final Context context;

    /**
     * Listener notified of load success and failure, set by {@link #setListener(AdListener)}
     */
    private AdLoader.AdListener listener;

    /**
     * When set, the next error does not clear the in-progress load status of the Facebook network
     */
    public boolean suppressError = false;

    /**
     * The last native ad whose impression was logged, keyed by placement id
     */
    public static HashMap<String, com.facebook.ads.Ad> nativeAds = new HashMap<String, com.facebook.ads.Ad>();

    /**
     * If the native ad load request must instruct Facebook SDK to download the image and Icon
     */
    private boolean cacheMedia;

    /**
     * To be set with the current System time, this will be used for calculating the Ad load latency.
     */
    private long requestTime;

    /**
     * This store is replaced on every loadAd call and is null before the first one. hasCachedAd,
     * the load and failure callbacks and the impression callback all need loadAd to have run
     * first.
     */
    private AdOfferStore adHelper;

    /**
     * Constructor
     *
     * @param context Application context
     */
    public FANNativeAdTemplate(final Context context) {
        this.context = context;
    }

    /**
     * Report Facebook Failure Analytics
     *
     * @param errorId      error id
     * @param requestTime: The ad load latency
     */
    private void reportFailure(final int errorId, final long requestTime) {
        FBAnalytics fbAnalytics = newFbAnalytics(FBAnalytics.FBAnalyticsAction.ADS_FACEBOOK_FAILURE);
        fbAnalytics.setPlacementId(placementId);
        fbAnalytics.setFailureReason(String.valueOf(errorId));
        fbAnalytics.setAdValue(requestTime);
        fbAnalytics.trackAction();
    }

    private void reportLoaded(final long requestTime) {
        FBAnalytics fbAnalytics = newFbAnalytics(FBAnalytics.FBAnalyticsAction.ADS_FACEBOOK_ONADLOADED);
        fbAnalytics.setPlacementId(placementId);
        fbAnalytics.setAdValue(requestTime);
        fbAnalytics.setNetwork("Facebook");
        fbAnalytics.trackAction();
    }

    /**
     * trigger facebook click analytics
     *
     * @param adStore: facebook ad analitics data that contains additional information
     */
    private void reportClick(final AdOfferStore adStore) {
        PointproductAnalytics pointproductAnalytics = newPointproductAnalytics(PointproductAnalytics.PointProductActions.AD_CLICKED);
        pointproductAnalytics.setPlacementId(placementId);
        pointproductAnalytics.setDisplayPosition(adStore.getDisplayPosition(placementId));
        pointproductAnalytics.setLayout(adUnitId);
        pointproductAnalytics.setNetwork("Facebook");
        pointproductAnalytics.setOffer("");
        pointproductAnalytics.setViewType(viewType);
        pointproductAnalytics.setExtraIndex(adStore.getClickCount("facebook"));
        pointproductAnalytics.setColumnIndex(adStore.getAdDisplayCount());
        pointproductAnalytics.setRowIndex(adStore.getImpressionCount("facebook"));
        pointproductAnalytics.setAdValue(adStore.getAdClickCount());
        pointproductAnalytics.trackAction();
    }

    /**
     * Set the view type
     *
     * @param adInfoImpl : holds the information of ad
     */
    private void applyViewType(AdInfoImpl adInfoImpl) {
        // The source url must not be null, because a switch on a null String throws
        // NullPointerException; configureAdRequest checks this before calling. Any other value
        // adds no recommended view.
        switch (adInfoImpl.getSourceUrl()) {
            case "Notification View":
                adInfoImpl.addRecommendedView(AdView.Type.SUPPORTED_VIEW_TYPE_NOTIFICATION);
                break;
            case "fb_icon_view":
                adInfoImpl.addRecommendedView(AdView.Type.SUPPORTED_VIEW_TYPE_FB_ICON);
                break;
            default:
                break;
        }
    }

    /**
     * report facebook request analytics
     */
    private void reportRequest() {
        // The latency in both load callbacks is measured from this time, so this must run before
        // the load is posted.
        requestTime = System.currentTimeMillis();
        FBAnalytics fbAnalytics = newFbAnalytics(FBAnalytics.FBAnalyticsAction.ADS_FACEBOOK_REQUEST);
        fbAnalytics.setPlacementId(placementId);
        fbAnalytics.trackAction();
    }

    public NativeAd createNativeAd(final Context context, final String networkAdId) {
        return new NativeAd(context, networkAdId);
    }

    public FBAnalytics newFbAnalytics(FBAnalytics.FBAnalyticsAction action) {
        return new FBAnalytics(action);
    }

    public PointproductAnalytics newDisplayedAnalytics() {
        return new PointproductAnalytics(PointproductAnalytics.PointProductActions.AD_DISPLAYED);
    }

    public PointproductAnalytics newPointproductAnalytics(PointproductAnalytics.PointProductActions action) {
        return new PointproductAnalytics(action);
    }

    public AdOfferStore newAdHelper(Context context) {
        return new AdOfferStore(context);
    }

    public String getNetworkAdId(String placementId) {
        Map<String, String> layoutType = newAdHelper(this.context)
                .getLayoutTypes(placementId);
        // This returns null when the layout map has no "facebook" entry, and configureAdRequest
        // then stores that null as the layout.
        return layoutType.containsKey(networkName) ? layoutType.get(networkName) : null;
    }

    public String getNetworkValue(String placementId, String networkName) {
        return newAdHelper(this.context).getSupportedViewType(placementId, networkName);
    }

    /**
     * Called by the Facebook SDK when the native ad has loaded
     *
     * @param nativeAd  holds the network ads
     */
    @Override
    public void onAdLoaded(com.facebook.ads.Ad nativeAd) {
        // configureAdRequest runs before notifySuccess so the listener gets the layout, offer id
        // and recommended views. The load status is cleared before the listener is notified.
        adData = new AdInfoImpl(placementId);
        adData.setAdNetwork(AdNetwork.Type.FAN);
        adData.setAdBundle(nativeAd);
        adData.setAdLoaded(true);
        configureAdRequest(adData);
        adHelper.setFanAdLoadStatus(false);
        notifySuccess(adData);
        // A backwards clock step is reported as 0. For example, a request time of 10000 and a
        // current time of 9500 give -500, which is reported as 0.
        long adLoadLatency = System.currentTimeMillis() - requestTime;
        reportLoaded((adLoadLatency < 0) ? 0 : adLoadLatency);
    }

    /**
     * Called by the Facebook SDK when the native ad failed to load
     *
     * @param nativeAd holds ad network information
     * @param adError  holds the information of ad errors
     */
    @Override
    public void onError(final com.facebook.ads.Ad nativeAd, final com.facebook.ads.AdError adError) {
        AdError error = new AdError(adError.getErrorCode(), adError.getErrorMessage());

        // The difference is narrowed to int before the negative check, and negative latencies are
        // reported as 0.
        int adLoadLatency = (int) (System.currentTimeMillis() - requestTime);
        reportFailure(adError.getErrorCode(), (adLoadLatency < 0 ? 0 : adLoadLatency));
        // suppressError is set only by the one-at-a-time rejection in loadAd. That request does
        // not own the in-progress status, so the status stays set. The flag is reset so that only
        // this one failure skips the clearing.
        if (!suppressError) {
            adHelper.setFanAdLoadStatus(false);
        } else {
            suppressError = false;
        }
        notifyError(error);
    }

    /**
     * Loads an ad for the placement and type of the given ad.
     *
     * @param ad   Ad consisting of FAN completes ad details
     * @param lazy not used
     * @throws InvalidParameterException If the ad is null or not from the Facebook Audience network
     */
    @Override
    public void showAd(Ad ad, boolean lazy) {
        if (ad == null) {
            throw new InvalidParameterException("Invalid Ad object");
        }

        if (ad.getAdNetwork() != AdNetwork.Type.FAN) {
            throw new InvalidParameterException("FANNativeAdTemplate strategy supports only the Facebook Audience network");
        }
        loadAdWhenConfigured(ad.getPlacementId(), ad.getAdType());
    }

    /**
     * Notifies the listener of the failure on the UI thread
     *
     * @param error AdError object
     */
    public void notifyError(final AdError error) {
        // The listener is read when the posted runnable runs, not when it is posted. If no
        // listener is set at that moment, the event is dropped.
        final String failedPlacementId = placementId;
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                if (FANNativeAdTemplate.this.listener != null) {
                    FANNativeAdTemplate.this.listener.onAdFailed(failedPlacementId, error);
                }
            }
        });
    }

    /**
     * This method will assign the listener object, this object will be notified for the load success and error cases of ad.
     *
     * @param listener AdListener Object Instance which can be set for {@link AdLoader}
     */
    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * report facebook displayed analytics
     *
     * @param adStore facebook ad analitics data that contains additional information
     */
    public void reportDisplayed(AdOfferStore adStore) {
        PointproductAnalytics pointproductAnalytics = newDisplayedAnalytics();
        pointproductAnalytics.setPlacementId(adData.getPlacementId());
        pointproductAnalytics.setLayout(adData.getLayout());
        pointproductAnalytics.setNetwork("Facebook");
        pointproductAnalytics.setOffer(adData.getOfferId());
        pointproductAnalytics.setViewType(getNetworkValue(adData.getPlacementId(), adData.getOfferId()));
        pointproductAnalytics.setColumnIndex(adStore.getAdDisplayCount());
        pointproductAnalytics.setRowIndex(adStore.getImpressionCount("facebook"));
        pointproductAnalytics.trackAction();
    }

    /**
     * Notifies the listener of the loaded ad on the UI thread
     *
     * @param info AdInfoImpl object instance
     */
    public void notifySuccess(final AdInfoImpl info) {
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                if (FANNativeAdTemplate.this.listener != null) {
                    FANNativeAdTemplate.this.listener.onAdLoaded(info);
                }
            }
        });
    }

    /**
     * Same as {@link #loadAd(String, int, boolean)} with caching Enabled
     *
     * @param placementId placement id
     * @param type        Ad type
     */
    @Override
    public void loadAdWhenConfigured(final String placementId, final int type) {
        loadAd(placementId, type, true);
    }

    class AdLoadRunnable implements Runnable {
        final String placementId;
        public final com.facebook.ads.NativeAdListener listener;

        public AdLoadRunnable(com.facebook.ads.NativeAdListener listener) {
            // The mapped id is resolved when the object is built, so loadAd must assign
            // this.placementId before constructing it.
            placementId = adHelper.getFacebookMappedId(context, FANNativeAdTemplate.this.placementId);
            this.listener = listener;
        }

        @Override
        public void run() {
            // This runs on the main looper, as posted by loadAd.
            NativeAd nativeAd = createNativeAd(context, placementId);
            nativeAd.setAdListener(listener);
            viewType = getNetworkValue(FANNativeAdTemplate.this.placementId, networkName);
            // A "Notification View" forces media caching off for this request, whatever cache
            // argument was passed; loadAd resets cacheMedia on every call.
            if (viewType.equalsIgnoreCase("Notification View")) {
                cacheMedia = false;
            }
            if (cacheMedia) {
                nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
            } else {
                nativeAd.loadAd();
            }
        }
    }

    /**
     * Common loading method for loading ad.
     *
     * @param placementId placement id
     * @param type        Ad type
     * @param cache       if true will download and cache creative
     * @see #listener
     */
    @Override
    public void loadAd(final String placementId, final int type, final boolean cache) {
        // only the native ad type (3) is supported
        if (type != 3) {
            // Only type 3 is accepted. Any other type throws before any state is changed.
            throw new InvalidParameterException("FANNativeAdTemplate strategy supports only the Native Ad type");
        }

        // A fresh store is created and cacheMedia is reset on each call, so an earlier
        // Notification View override does not carry over.
        adHelper = createAdHelper(context);
        cacheMedia = cache;

        /* unless configured to skip it, check that no other Facebook request is in progress */
        if (!shouldSkipRequestCheck()) {
            // hasCachedAd returns the store's FAN load status, which is true while another request
            // has not reached a callback.
            if (hasCachedAd()) {
                /* another Facebook request is in progress: fail this one without clearing the in-progress status */
                suppressError = true;
                // The rejection goes through the normal failure callback with code 3004, so
                // analytics and the listener see it like any other load failure. The rejected
                // placement id is set only for that callback, then the earlier one is restored.
                final String activePlacementId = this.placementId;
                this.placementId = placementId;
                onError(null, new com.facebook.ads.AdError(3004, AdError.ONE_AD_AT_A_TIME.getErrorMessage()));
                this.placementId = activePlacementId;
                return;
            }
            // This status is cleared only by the load callback or by an unsuppressed failure. When
            // the skip flag is on, it is never set here.
            adHelper.setFanAdLoadStatus(true);
        }

        // This must come before reportRequest and the AdLoadRunnable constructor, because both
        // read it.
        this.placementId = placementId;

        reportRequest();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new AdLoadRunnable(this));
    }

    public AdOfferStore createAdHelper(Context context) {
        return new AdOfferStore(context);
    }

    @Override
    public void onAdClicked(com.facebook.ads.Ad nativeAd) {
        // The click count is incremented before reportClick, so the reported click count includes
        // this click.
        AdOfferStore adStore = createAdHelper(context);
        adStore.incrementClickCount(networkName);
        reportClick(adStore);
    }

    @Override
    public void prepareAd(String placementId, int type, boolean cache) {
    }

    /**
     * This requires loadAd to have run first, because adHelper is null until then.
     */
    public boolean hasCachedAd() {
        return adHelper.getFanAdLoadStatus();
    }

    /**
     * This returns true when no view type is configured, meaning the default single-ad templates
     * were recommended. It reads viewType from the most recent AdLoadRunnable.
     */
    public boolean configureAdRequest(AdInfoImpl adData) {
        boolean singleAdTemplate;
        adUnitId = getNetworkAdId(placementId);
        adData.setSourceUrl(viewType);
        adData.setLayout(adUnitId);
        adData.setOfferId(networkName);
        // A null or empty view type falls through to the default single-ad templates.
        if (adData.getSourceUrl() != null && !adData.getSourceUrl().isEmpty()) {
            applyViewType(adData);
            singleAdTemplate = false;
        } else {
            // This is the default view, when no view type is configured
            adData.addRecommendedView(AdView.Type.FAN_NATIVE_SINGLE_AD_TEMPLATE);
            adData.addRecommendedView(AdView.Type.FAN_CUSTOM_SINGLE_AD_TEMPLATE);
            singleAdTemplate = true;
        }
        return singleAdTemplate;
    }

    @Override
    public void onLoggingImpression(com.facebook.ads.Ad nativeAd) {
        // Each ad object is reported only on its first impression per placement; repeat calls with
        // the same object do nothing. The map is static, so this is shared by all instances.
        if (!(nativeAds.get(placementId) != null && (nativeAds.get(placementId) == nativeAd))) {
            nativeAds.put(placementId, nativeAd);
            new FbAdRevenueTracker().reportAdImpression(context, placementId, nativeAd.getPlacementId());
            // reportDisplayed reads adData, so the load callback must have run before an
            // impression.
            reportDisplayed(adHelper);
        }
    }

    public boolean shouldSkipRequestCheck() {
        // When this is true, loadAd neither checks nor sets the in-progress load status.
        return ConfigurationRegistry.getConfigLoader().getBoolean("skip_multiple_ad_request_check");
    }

    @Override
    public void onMediaDownloaded(com.facebook.ads.Ad nativeAd) {
    }
}
