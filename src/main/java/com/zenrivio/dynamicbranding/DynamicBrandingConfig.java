package com.zenrivio.dynamicbranding;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The branding configuration (storage "branding.referrer") and the callbacks registered for its
 * changes.
 */
public class DynamicBrandingConfig {
    private static final Set<BrandingCallback> callbacks = new CopyOnWriteArraySet<BrandingCallback>();

    private final Context context;

    public DynamicBrandingConfig(Context context) {
        this.context = context.getApplicationContext();
    }

    private EditableStorage storage() {
        return (EditableStorage) new StorageManagerDelegate(context).getStorage("branding.referrer");
    }

    /** The branding id the branding server gave, or null before the branding. */
    public String getBrandingId() {
        return storage().getString("bid", null);
    }

    public void setBrandingId(String brandingId) {
        storage().getEditor().putString("bid", brandingId).apply();
    }

    /** 0 once the app is branded; otherwise the onboarding (branding) is still to do. */
    public int getOnboardingStatus() {
        return TextUtils.isEmpty(getBrandingId()) ? 1 : 0;
    }

    public void registerCallback(BrandingCallback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(BrandingCallback callback) {
        callbacks.remove(callback);
    }
}
