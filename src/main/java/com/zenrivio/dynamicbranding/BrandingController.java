package com.zenrivio.dynamicbranding;

/**
 * The branding manager, framework item "mfe.dynamic-branding" (see {@link DynamicBrandingConfig}
 * for its callers' handle).
 */
public interface BrandingController {
    /** Starts a branding run when one is due; the callback is told of this run's stages. */
    void refresh(BrandingCallback callback);

    void setBrandingId(String bid);

    /** -1: running or not yet loaded, -2: a run is due, 0: done. */
    int getState();

    String getBrandingId();

    void addCallback(BrandingCallback callback);

    void removeCallback(BrandingCallback callback);

    default void startBranding(BrandingCallback callback) {
        refresh(callback);
    }

    default int getBrandingState() {
        return getState();
    }

    default void registerCallback(BrandingCallback callback) {
        addCallback(callback);
    }

    default void unregisterCallback(BrandingCallback callback) {
        removeCallback(callback);
    }
}
