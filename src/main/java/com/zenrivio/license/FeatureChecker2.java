package com.zenrivio.license;

/**
 * The licence state and its observers, as {@link ComponentRegistrar} provides them. Licence types:
 * 0 not activated, 1 trial, 2 expired, 3 paid, 4 premium, 5 free, 6 no check.
 */
public interface FeatureChecker2 extends ILicenseCheck {
    int getSubscriptionType();

    int getPreviousSubscriptionType();

    long getSubscriptionExpiryTime();

    boolean isFeatureEnabled(String feature);

    boolean isEnabled(String feature);

    boolean isVisible(String feature);

    void registerLicenseObserver(LicenseObserver observer);

    void unregisterLicenseObserver(LicenseObserver observer);

}
