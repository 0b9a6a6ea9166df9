package com.zenrivio.admediation;

/**
 * Implemented by AdMediator, which picks an offer and a network, and by the per-network loaders it
 * creates. AdMediator is also an AdListener, so those loaders report back to it.
 */
public interface AdLoader {

    /**
     * An ad listener interface. The onAdLoaded() method is called when an ad has loaded
     * successfully. The onAdFailed() method is called when the ad fails to load. Possible
     * errors are noted in {@link AdError}.
     */
    public interface AdListener {

        /**
         * This method is called when an ad has loaded successfully.
         */
        void onAdLoaded(Ad ad);

        /**
         * This method is called when the ad fails to load. Possible errors are noted in
         * {@link AdError}.
         * 
         * @param placementId Ad placement ID for the add that failed to load.
         * @param error {@link AdError} object that describes the error and contains the error type
         *            and error message.
         */
        void onAdFailed(String placementId, AdError error);

    }

    /**
     * Loads an ad with the given <code>placementID</code> and adType once the configuration
     * has been loaded.
     * 
     * @param placementID {@link String} object that uniquely identifies the ad.
     * @param adType Ad type flag.
     */
    public void loadAdWhenConfigured(String placementID, int adType);

    /**
     * Loads an ad with the given <code>placementID</code> and adType. The result is reported
     * to the {@link AdListener}.
     * 
     * @param placementID {@link String} object that uniquely identifies the ad.
     * @param adType Ad type flag.
     * @param preload A boolean variable to show if the ad is preloaded.
     */
    void loadAd(String placementID, int adType, boolean preload);

    /**
     * Prepares an ad with the given <code>placementID</code> and adType.
     *
     * @param placementID {@link String} object that uniquely identifies the ad.
     * @param adType Ad type flag.
     * @param preload A boolean variable to show if the ad is preloaded.
     */
    void prepareAd(String placementID, int adType, boolean preload);

    /**
     * Loads the ad described by the given ad object.
     *
     * @param ad Ad object describing the ad.
     */
    void showAd(Ad ad, boolean preload);

    /**
     * AdMediator rejects null here. It sets itself (for a direct loader, a guard that forwards to
     * it) as listener on the loaders it creates before asking them to load.
     */
    void setListener(AdListener listener);
}
