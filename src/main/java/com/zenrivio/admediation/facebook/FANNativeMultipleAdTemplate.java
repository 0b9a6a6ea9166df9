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
import com.zenrivio.admediation.manager.AdOfferStore;
import com.zenrivio.admediation.views.AdView;
import com.zenrivio.android.collect.UiThread;

import java.security.InvalidParameterException;

/**
 * Ad fetch component responsible for requesting Facebook Audience Network ads
 */
public class FANNativeMultipleAdTemplate implements com.facebook.ads.NativeAdsManager.Listener, AdLoader {

    /**
     * Reference to the Application context, will be used for creating the
     * Facebook Audience Network Native ads component
     */
    private final Context context;

    /**
     * Listener notified of load success and failure, set by {@link #setListener(AdListener)}
     */
    private AdListener listener;

    /**
     * The Facebook Audience Network native ads manager of the current request
     */
    private com.facebook.ads.NativeAdsManager nativeAdHandle;

    /**
     * The Placement ID for the Facebook Audience network which is used for requesting ad
     */
    private String placementId;

    /**
     * Constructor
     *
     * @param context Application The context
     */
    public FANNativeMultipleAdTemplate(final Context context) {
        this.context = context;
    }

    /**
     * Set scroll template to the additional info
     *
     * @param adInfo:  Holds the information of ad
     */
    private void applyScrollTemplate(AdInfoImpl adInfo) {
        adInfo.addRecommendedView(AdView.Type.FAN_NATIVE_AD_SCROLL_TEMPLATE);
        adInfo.addRecommendedView(AdView.Type.FAN_CUSTOM_MULTIPLE_AD_TEMPLATE);
    }

    /**
     * This is static, so all instances share the last count read from configuration.
     */
    private static int maxAdCount = 0;


    public com.facebook.ads.NativeAdsManager createMultipleAd(Context context, String networkPlacementId) {
        // A negative configured count is clamped to 0 before it is passed on.
        maxAdCount = (int) newAdHelper(this.context).getFbAdsMaxCount();
        if (maxAdCount < 0) {
            maxAdCount = 0;
        }
        return new com.facebook.ads.NativeAdsManager(context, networkPlacementId, maxAdCount);
    }

    public AdOfferStore newAdHelper(Context context) {
        return new AdOfferStore(context);
    }

    /**
     * The callback function associated with a specific implementation of Ad loading framework. This will be called
     * by Facebook network if the native ads are successfully loaded
     */
    @Override
    public void onAdsLoaded() {
        // Create an Ad information object to wrap the Facebook Ad
        AdInfoImpl adInfo = new AdInfoImpl(placementId);
        adInfo.setAdNetwork(AdNetwork.Type.FAN);
        adInfo.setAdBundle(nativeAdHandle);
        adInfo.setAdLoaded(true);
        applyScrollTemplate(adInfo);
        // Clearing the flag allows the next loadAd; until this or the failure callback runs,
        // loadAd throws.
        loading = false;
        notifySuccess(adInfo);
    }

    /**
     * The callback function associated with a specific implementation of Ad loading framework. This will be called
     * by Facebook network if Native ad loading failed
     *
     * @param adError: Represents the error
     */
    @Override
    public void onAdError(final com.facebook.ads.AdError adError) {
        AdError error = new AdError(adError.getErrorCode(), adError.getErrorMessage());
        // The flag is cleared on failure as well, so a failed request does not block later loads.
        loading = false;
        notifyError(error);
    }

    /**
     * This is used to show ads. This is dummy implementation.
     *
     * @param ad    Ad consisting of FAN completes ad details
     * @param datum not used
     * @throws UnsupportedOperationException always
     */
    @Override
    public void showAd(Ad ad, boolean datum) {
        // Callers must use loadAd or loadAdWhenConfigured instead; this always throws.
        throw new UnsupportedOperationException("API Not Implemented");
    }

    /**
     * Notifies the listener of the failure on the UI thread
     *
     * @param error AdError object
     */
    public void notifyError(final AdError error) {
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                    // A listener must be set before a callback is posted, because it is used here
                    // without a null check.
                    listener.onAdFailed(placementId, error);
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
     * Notifies the listener of the loaded ads on the UI thread
     *
     * @param info AdInfoImpl Object Instance
     */
    public void notifySuccess(final AdInfoImpl info) {
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                        // As with failures, the listener must be set before the load completes.
                        listener.onAdLoaded(info);
                }
            });
    }

    /**
     * Allows the client to forward a request to the Audience Network Library to fetch Native Ads
     *
     * @param placementId: FAN placement ID associated with operation
     * @param type         : Optional Ad type for doing additional validation
     */
    @Override
    public void loadAdWhenConfigured(final String placementId, final int type) {
        loadAd(placementId, type, true);
    }

    private boolean loading = false;

    /**
     * This method will be used for fetching new Ad for the specified placement ID and placement type.
     * Only one request can be in progress at a time.
     *
     * @param placementId: FAN placement ID associated with operation
     * @param type:        Ad type, only the native ad type is supported
     * @param data:        not used
     */
    @Override
    public void loadAd(final String placementId, final int type, final boolean data) {
        // only the native ad type (3) is supported
        if (type != 3) {
            throw new InvalidParameterException("FANNativeMultipleAdTemplate strategy supports only " +
                    "the Native Ad type");
        }

        // Only one request may be in flight at a time; the flag is set at the end of this method
        // and cleared in both callbacks.
        if (loading) {
            throw new UnsupportedOperationException("FANNativeMultipleAdTemplate supports " +
                    "only one operation at a time");
        }

        this.placementId = placementId;
        AdOfferStore adOfferstore = newAdHelper(context);
        String networkPlacementId = adOfferstore.getFacebookMappedId(context, placementId);
        // Each request replaces the previous handle, and the success callback wraps whichever
        // handle is current.
        nativeAdHandle = createMultipleAd(context, networkPlacementId);
        nativeAdHandle.setListener(this);

        Handler handler = new Handler(Looper.getMainLooper());
        // The request is posted to the main looper. The flag is set right after posting, so a
        // second loadAd made before this runs is already rejected.
        handler.post(new Runnable() {
            @Override
            public void run() {
                nativeAdHandle.loadAds(NativeAd.MediaCacheFlag.ALL);
            }
        });
        loading = true;
    }

    /**
     * Not supported; does nothing.
     *
     * @param placementId: FAN placement ID associated with operation
     * @param type:        Optional Ad type for doing additional validation
     */
    @Override
    public void prepareAd(String placementId, int type, boolean cache) {
    }
}
