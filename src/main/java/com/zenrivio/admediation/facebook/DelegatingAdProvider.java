package com.zenrivio.admediation.facebook;

import android.content.Context;

import com.zenrivio.admediation.Ad;
import com.zenrivio.admediation.AdLoader;

/**
 * Loads the specific Ad provider.
 */
public class DelegatingAdProvider implements AdLoader {

    private final int mode;
    private final AdLoader delegate;
    private final Context context;

    public DelegatingAdProvider(Context ctx) {
        context = ctx;
        // The one-argument constructor always uses the single-ad template.
        mode = 0;
        delegate = createDelegate();
    }

    public DelegatingAdProvider(Context ctx, final int mode) {
        context = ctx;
        this.mode = mode;
        delegate = createDelegate();
    }

    public AdLoader createDelegate() {
        if (mode == 1)
            return new FANNativeMultipleAdTemplate(context);
        else
            return new FANNativeAdTemplate(context);

    }

    /**
     * Call the appropriate show ad based on mode.
     */
    @Override
    public void showAd(Ad ad, boolean isActive) {
        if (delegate != null) {
            delegate.showAd(ad, isActive);
        }
    }

    /**
     * Call the appropriate set listener based on mode.
     */

    @Override
    public void setListener(AdListener adListener) {
        if (delegate != null) {
            delegate.setListener(adListener);
        }

    }

    /**
     * Call the appropriate load ads when configured based on mode.
     */

    @Override
    public void loadAdWhenConfigured(String placementId, final int numAds) {
        // Always loads as active, whatever the caller's state.
        loadAd(placementId, numAds, true);
    }

    /**
     * Call the appropriate load ad based on mode.
     */

    @Override
    public void loadAd(String placementId, final int numAds, boolean isActive) {
        if (delegate != null) {
            delegate.loadAd(placementId, numAds, isActive);
        }
    }

    @Override
    public void prepareAd(String placementId, final int numAds, boolean isActive) {

    }

}
