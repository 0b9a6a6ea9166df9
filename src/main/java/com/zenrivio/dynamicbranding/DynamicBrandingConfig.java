package com.zenrivio.dynamicbranding;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The branding configuration and the callbacks registered for its changes.
 */
public class DynamicBrandingConfig {
    private static final Set<BrandingCallback> callbacks = new CopyOnWriteArraySet<BrandingCallback>();

    private final Context context;

    public DynamicBrandingConfig(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerCallback(BrandingCallback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(BrandingCallback callback) {
        callbacks.remove(callback);
    }
}
