package com.zenrivio.license;

import android.content.Context;

import com.zenrivio.wsstorage.ConfigManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The licence manager: the licence state that the activation and subscription servers stored in
 * {@link ConfigManager}, compared with the clock, and the observers told when it changes. With
 * nothing stored the app is not activated (type 0).
 */
public class ComponentRegistrar implements FeatureChecker2 {
    private static final Set<LicenseObserver> observers = new CopyOnWriteArraySet<LicenseObserver>();

    private final Context context;

    public ComponentRegistrar(Context context) {
        this.context = context.getApplicationContext();
    }

    private ConfigManager config() {
        return ConfigManager.getInstance(context);
    }

    // ---- observers

    public void register(LicenseObserver observer) {
        observers.add(observer);
    }

    public void unregister(LicenseObserver observer) {
        observers.remove(observer);
    }

    @Override
    public void registerLicenseObserver(LicenseObserver observer) {
        register(observer);
    }

    @Override
    public void unregisterLicenseObserver(LicenseObserver observer) {
        unregister(observer);
    }

    /** The licence changed: the new feature set is kept, and every observer is told. */
    public void notifyLicenseChanged() {
        config().persistFeatureFlags();
        for (LicenseObserver observer : observers) {
            observer.onLicenseChanged();
        }
    }

    // ---- state

    @Override
    public int getSubscriptionType() {
        return config().getSubscriptionType();
    }

    @Override
    public int getState() {
        return getSubscriptionType();
    }

    @Override
    public int getPreviousSubscriptionType() {
        return config().getPreviousSubscriptionType();
    }

    @Override
    public long getSubscriptionExpiryTime() {
        return config().getSubscriptionExpiryTime();
    }

    /** Activated with a licence that has not run out. */
    public boolean isRegistered() {
        int type = getSubscriptionType();
        return type != 0 && type != 2;
    }

    /** The licence enables the feature. */
    public boolean isRegistered(String feature) {
        return isFeatureEnabled(feature);
    }

    @Override
    public boolean isFeatureEnabled(String feature) {
        return FeatureChecker.isEnabled(context, feature);
    }

    @Override
    public boolean isEnabled(String feature) {
        return isFeatureEnabled(feature);
    }

    @Override
    public boolean isVisible(String feature) {
        return new FeatureChecker(context, feature).isSupported();
    }
}
