/*
 * Wear component that, once initialized, registers itself for license changes, adds a wearable
 * status listener to the shared registry and pushes the current watch settings at once. Each later
 * license change or reset pushes those settings again through the WearableDataSender singleton.
 */
package com.lorberia.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.component.Component;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.sm.WearableStatusListener;
import com.lorberia.service.WearableListenerRegistry;

/**
 * @brief This class will initialize Wear Component
 */
public class WearComponent implements Component, LicenseObserver {
    
    private final String tag = WearComponent.class.getSimpleName();
    /**
     * Held as the application context, so it can outlive whatever created the component; it is
     * passed on to the registrar, the listener and the sender.
     */
    protected final Context appContext;
    
    public WearComponent(Context appContext, AttributeSet attrs) {
        this.appContext = appContext.getApplicationContext();
    }

    @Override
    public String getName() {
        return "wear";
    }

    @Override
    public void initialize() {

        if(Log2.isLoggable(tag,Log.DEBUG))
        	Log2.debug(tag,"Wear Component :: Initialized");

        new ComponentRegistrar(appContext).registerLicenseObserver(this);
        WearableListenerRegistry.getInstance(appContext).addListener(new WearableStatusListener(appContext));
        // Sends settings right away, because registering the observer alone would wait for the
        // next license change.
        onLicenseChanged();

    }

    @Override
    public void onLicenseChanged() {

        if(Log2.isLoggable(tag,Log.DEBUG))
            Log2.debug(tag,"Wear Component :: License Chnaged");

        WearableDataSender.getInstance().sendWatchSettings(appContext);

    }

    @Override
    public void onLowMemory() {}

    @Override
    public void reset() {
        // Reset reuses the license path, so the watch gets a fresh settings snapshot.
        onLicenseChanged();
    }
}
