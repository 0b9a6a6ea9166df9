/*
 * Forwards showAd and setListener to one loader built by createLoader in the constructor, which is
 * a DirectAdLoader unless a subclass overrides it. loadAdWhenConfigured and loadAd throw
 * UnsupportedOperationException, and prepareAd does nothing.
 */
package com.zenrivio.admediation.directad;

import android.content.Context;

import com.zenrivio.admediation.Ad;
import com.zenrivio.admediation.AdLoader;

public class AdLoaderProxy implements AdLoader {
    public final static String TAG = AdLoaderProxy.class.getSimpleName();

    private Context context;


    public AdLoaderProxy(Context context) {
        this.context = context;
        this.loader = createLoader();
    }

    /**
     * The constructor calls this, so an override runs before any subclass fields are set. Whatever
     * it returns receives every forwarded call.
     */
    public AdLoader createLoader(){
        return new DirectAdLoader(context);
    }

    @Override
    public void showAd(Ad ad, boolean enableRemoteImage) {
        // A null loader, possible only when an override of createLoader returns null, turns the
        // forwarded calls into no-ops.
        if (loader != null){
            loader.showAd(ad, enableRemoteImage);
        }
    }

    @Override
    public void loadAdWhenConfigured(String placementId, int layoutCount) {
        // loadAd always throws here, so this call throws UnsupportedOperationException as well.
        loadAd(placementId, layoutCount, true);
    }

    @Override
    public void prepareAd(String placementId, int layoutCount, boolean enableRemoteImage) {
    }

    @Override
    public void loadAd(String placementID, int layoutCount, boolean enableOnline) {
        throw new UnsupportedOperationException("API Not Implemented");
    }

    @Override
    public void setListener(AdListener listener) {
        if (loader != null){
            loader.setListener(listener);
        }
    }

    private AdLoader loader;



}
