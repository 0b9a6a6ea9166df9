/*
 * Registers as the "sa" component and keeps the site advisor controller running or stopped to
 * match licensing and runtime config. It also mirrors the accessibility service state into the
 * "accesibility_enabled" storage flag. initialize subscribes to accessibility status, writes the
 * current state, registers for license changes and applies the current license once. Each license
 * change runs refreshSiteAdvisorState. The static helpers are synchronized on the class, so start,
 * stop and config lookup never interleave.
 */
package com.zenrivio.android.mmssuite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;

import com.zenrivio.android.browser.SiteAdvisorLog;
import com.zenrivio.android.component.Component;
import com.zenrivio.android.config.RuntimeConfig;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.siteadvisor.service.SiteAdvisorController;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.monitor.MMSAccessibilityManager;
import com.zenrivio.monitor.MMSAccessibilityService;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.PermissionUtil;

public class SAComponent implements Component, LicenseObserver, MMSAccessibilityService.AccessibilityListener {
    private final Context appContext;

    public SAComponent(Context context, AttributeSet attributeSet) {
        // Only the application context is kept; attributeSet is not used.
        appContext = context.getApplicationContext();
    }

    /**
     * Starts the controller only when the feature is enabled, a config exists and that config
     * enables protection; otherwise it stops the controller. Returns the controller's running
     * state after that step, not the decision itself.
     */
    static synchronized boolean refreshSiteAdvisorState(Context context) {
        int disable = 0;
        // getSaConfig is called twice, so a missing config can log its warning twice.
        if (new ComponentRegistrar(context).isEnabled(context.getString(ResourceIds.StringRes.feature_sa)) && getSaConfig(context) != null && getSaConfig(context).isProtectionEnabled()) {
            Log2.debug("SAComponenet", "MMS Licensing indicates SA be enabled as a component.");
            SiteAdvisorController.getInstance(context).start();
        } else {
            disable = 1;
            Log2.debug("SAComponenet", "MMS Lincensing indicates SA be disabled as a component.");
        }
        // disable acts as a flag: 1 means teardown.
        if (disable != 0) {
            SiteAdvisorLog.logWarningMessage("Calling teardown for SA.");
            stopSiteAdvisor(context);
        }
        return SiteAdvisorController.getInstance(context).isRunning();
    }

    public static String[] getRequiredPermissions() {
        // The array is empty, so no runtime permissions are listed.
        return new String[0];
    }

    static synchronized void stopSiteAdvisor(Context context) {
        // Stops only a running controller. Any Throwable from stop is logged and not rethrown.
        if (SiteAdvisorController.getInstance(context).isRunning()) {
            try {
                SiteAdvisorController.getInstance(context).stop();
            } catch (Throwable e) {
                SiteAdvisorLog.logWarning("Error while shutting down SA", e);
            }
        }
    }

    /**
     * Initializes RuntimeConfig if no instance exists yet. Returns its store, or null with a
     * warning when the instance or the store is missing, so callers must check for null.
     */
    static synchronized RuntimeConfig.ConfigStore getSaConfig(Context context) {
        if (RuntimeConfig.getInstance() == null) {
            RuntimeConfig.init(context);
        }
        RuntimeConfig.ConfigStore config = null;
        if (RuntimeConfig.getInstance() != null) {
            config = RuntimeConfig.getInstance().store;
            if (config != null) {
                return config;
            }
        }
        SiteAdvisorLog.logWarningMessage("Invalid SA configuration, unable to initialize SA config object");
        return config;
    }

    public static boolean lacksRequiredPermissions(Context context) {
        return !PermissionUtil.hasAllRuntimePermissions(context, getRequiredPermissions());
    }

    @Override
    public void onAccessibilityEventReceived(AccessibilityEvent accessibilityEvent) {
    }

    @Override
    public void onAccessibilityServiceStatusChanged(boolean z) {
        // The key is written with this exact spelling; readers must use the same string.
        SAStorageAgent.getInstance(appContext).getEditor().putBoolean("accesibility_enabled", z).commit();
    }

    @Override
    public String getName() {
        return "sa";
    }

    @Override
    public void initialize() {
        MMSAccessibilityManager.getInstance(appContext).addListener(this);
        // Records the current state at startup so the flag is correct before any status-change
        // callback.
        SAStorageAgent.getInstance(appContext).getEditor().putBoolean("accesibility_enabled", MMSAccessibilityManager.getInstance(appContext).isEnabled()).commit();
        new ComponentRegistrar(appContext).register(this);
        // Applies the current license state right away rather than waiting for a change.
        onLicenseChanged();
    }

    @Override
    public void onLicenseChanged() {
        refreshSiteAdvisorState(appContext);
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void reset() {
    }
}
