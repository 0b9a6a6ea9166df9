package com.zenrivio.dynamicbranding;

/**
 * Told of branding changes by {@link DynamicBrandingConfig}.
 */
public interface BrandingCallback {
    void onBrandingChanged(int appId);

    void onStatusChanged(int status);

    void onRefreshTriggered(int brandId);

    void onReset();
}
