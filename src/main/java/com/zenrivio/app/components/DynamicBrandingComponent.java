/*
 * Runs a dynamic branding request at startup and stores what its result implies. initialize
 * applies referrer branding at once. Then, only when the EULA has been accepted, it runs
 * requestBranding on the TaskExecutor. requestBranding starts DynamicBrandingConfig when any
 * network is up; otherwise it registers this component as a network observer, and
 * onNetworkAvailable unregisters it and tries again. On result 0 the result listener records
 * tablet state and copies the carrier-branding flag into the pre-installed flag.
 */
package com.zenrivio.app.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.component.Component;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.android.network.NetworkManagerDelegate;
import com.zenrivio.dynamicbranding.BrandingCallback;
import com.zenrivio.dynamicbranding.DynamicBrandingConfig;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.fragments.DynamicBrandingInitializeTaskFragment;
import com.ixsarix.utils.CommonPhoneUtils;

public class DynamicBrandingComponent implements Component,
        NetworkManager.NetworkObserver, LicenseObserver {

    private Context context;

    @SuppressWarnings("unused")
    public DynamicBrandingComponent(Context context, AttributeSet attrs) {
        // The application context is kept so that the delegates, stores and configs built later
        // all receive it rather than the context passed in.
        this.context = context.getApplicationContext();
    }

    @Override
    public String getName() {
        return "dynamic_branding";
    }

    @Override
    public void initialize() {
        try {
            // Referrer branding is applied synchronously and before the EULA check, so it runs
            // even when no server request is made.
            DynamicBrandingInitializeTaskFragment.applyReferrerBranding(context);
            AppConfigStore configStore = AppConfigStore.getInstance(context);
            if (configStore.isEulaAccepted()) {
                // The surrounding try covers only this scheduling step; requestBranding itself
                // runs later on the TaskExecutor.
                TaskExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        requestBranding();
                    }
                });
            }
        } catch (Exception ex) {
            Log2.debug("DynamicBrandingComponent", "initialize error", ex);
        }
    }

    private void requestBranding() {
        NetworkManager networkManager = new NetworkManagerDelegate(context);
        // Constraint.Any accepts any active connection. With none, the request is deferred until
        // onNetworkAvailable rather than dropped.
        if (networkManager.isActiveNetworkSatisfied(NetworkManager.Constraint.Any)) {
            DynamicBrandingConfig brandingconfig = new DynamicBrandingConfig(
                    context);
            brandingconfig.startBranding(new DynamicBrandingResultListener());
        } else {
            Log2.debug("DynamicBrandingComponent",
                    "Network isn't available, skip dynamic branding");
            networkManager.registerObserver(NetworkManager.Constraint.Any, this);
        }
    }

    @Override
    public void reset() {
    }

    @Override
    public void onLicenseChanged() {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onNetworkLost() {
    }

    @Override
    public void onNetworkAvailable() {
        Log2.debug("DynamicBrandingComponent",
                "Network is available now, dynamic branding from server.");
        NetworkManager networkManager = new NetworkManagerDelegate(context);
        // The observer is removed before retrying so that later network changes don't start
        // another request. If the network is gone again, requestBranding registers anew.
        networkManager.unregisterObserver(this);
        requestBranding();
    }

    private class DynamicBrandingResultListener implements BrandingCallback {
        @Override
        public void onStarted(int arg0) {
        }

        @Override
        public void onProgress(int arg0) {
        }

        @Override
        public void onFinished() {
        }

        @Override
        public void onResult(int result) {
            if (Log2.isLoggable("DynamicBrandingComponent", Log.DEBUG)) {
                Log2.debug("DynamicBrandingComponent", "result = " + result);
            }
            DynamicBrandingConfig brandingconfig = new DynamicBrandingConfig(
                    context);
            // The listener removes itself on its first result, so one request leads to one pass of
            // handling.
            brandingconfig.removeCallback(this);
            // Only result 0 updates state; any other value leaves the tablet and pre-installed
            // flags as they were.
            if (result == 0) {
                if (CommonPhoneUtils.isTablet(context)) {
                    StateManager manager = StateManager.getInstance(context);
                    manager.setTablet();
                }
                // The pre-installed flag mirrors isCarrierBranding exactly: true sets it and false
                // clears it, so a later non-carrier result overwrites an earlier true.
                boolean isCarrierBranding = ConfigManager.getInstance(context)
                        .isCarrierBranding();
                // save this value in reg policy manager
                if (isCarrierBranding) {
                    RegPolicyManager.getInstance(context).setPreInstalled(true);
                } else {
                    RegPolicyManager.getInstance(context).setPreInstalled(false);
                }

            }
        }
    }
}
