package com.zenrivio.dynamicbranding;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;

/**
 * The callers' handle on the branding manager (framework item "mfe.dynamic-branding"). Without
 * the manager, the branding id is read from and written to its storage ("branding.referrer") and
 * no branding runs.
 */
public class DynamicBrandingConfig implements BrandingController {
    private final Context context;

    public DynamicBrandingConfig(Context context) {
        this.context = context.getApplicationContext();
    }

    private BrandingController manager() {
        Object item = FrameworkManager.getInstance(context).findItem("mfe.dynamic-branding");
        return item instanceof BrandingController ? (BrandingController) item : null;
    }

    private EditableStorage storage() {
        return (EditableStorage) new StorageManagerDelegate(context).getStorage("branding.referrer");
    }

    /** The branding id the branding server gave, or empty before the branding. */
    @Override
    public String getBrandingId() {
        BrandingController manager = manager();
        return manager != null ? manager.getBrandingId() : storage().getString("bid", null);
    }

    @Override
    public void setBrandingId(String brandingId) {
        BrandingController manager = manager();
        if (manager != null) {
            manager.setBrandingId(brandingId);
        } else {
            storage().getEditor().putString("bid", brandingId).apply();
        }
    }

    /** 0 once the app is branded; otherwise the onboarding (branding) is still to do. */
    public int getOnboardingStatus() {
        return TextUtils.isEmpty(getBrandingId()) ? 1 : 0;
    }

    @Override
    public void refresh(BrandingCallback callback) {
        BrandingController manager = manager();
        if (manager != null) {
            manager.refresh(callback);
        }
    }

    @Override
    public int getState() {
        BrandingController manager = manager();
        return manager != null ? manager.getState() : -2;
    }

    @Override
    public void addCallback(BrandingCallback callback) {
        BrandingController manager = manager();
        if (manager != null) {
            manager.addCallback(callback);
        }
    }

    @Override
    public void removeCallback(BrandingCallback callback) {
        BrandingController manager = manager();
        if (manager != null) {
            manager.removeCallback(callback);
        }
    }

    /** The product offering the branding stored ("product_offering"), or empty. */
    public String getProductOffering() {
        return storage().getString("product_offering", "");
    }
}
