/*
 * Ties app locking to the license. initialize registers for license changes and applies the
 * current feature state on the UI thread. Each later change then switches AppLockFacade between
 * unlockAll and lockAll.
 */
package com.zenrivio.applock;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.component.Component;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.license.FeatureChecker;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.resources.R;

/**
 * The component which controls application locking
 */
public class AppLockComponent implements Component, LicenseObserver {

    private final Context context;
    private final FeatureChecker feature;

    @SuppressWarnings("unused")
    public AppLockComponent(Context context, AttributeSet attrs) {
        this.context = context.getApplicationContext();
        // The checker is keyed by the applock feature string from resources; onLicenseChanged asks
        // it whether that feature is enabled.
        this.feature = new FeatureChecker(this.context, this.context.getString(R.string.feature_applock));
    }

    @Override
    public String getName() {
        return "applock";
    }

    @Override
    public void initialize() {
        // Registers for license changes, then applies the current license state on the UI thread,
        // where the facade makes its phone listener, so the framework's start never waits for it.
        new ComponentRegistrar(this.context).registerLicenseObserver(this);
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                onLicenseChanged();
            }
        });

        Log2.debug("AppLockComponent", "AppLock initialized");
    }

    @Override
    public void reset() {
        // Reset clears every locked app: the facade calls startMonitoring on the locked-app set,
        // which empties both the table and the in-memory set.
        AppLockFacade.getInstance(this.context).reset();
    }

    @Override
    public void onLicenseChanged() {
        // An enabled feature starts the lock enforcer and phone-state handling through unlockAll.
        // A disabled feature stops both through lockAll.
        if(feature.isEnabled()){
            enableAppLock();
        } else{
            disableAppLock();
        }
    }

    void enableAppLock() {
        AppLockFacade.getInstance(this.context).unlockAll();
    }

    void disableAppLock() {
        AppLockFacade.getInstance(this.context).lockAll();
    }

    @Override
    public void onLowMemory() {
    }
}
