/*
 * Turns the battery feature on and off as its license state changes. initialize gets the shared
 * managers, registers the component and runs onLicenseChanged once; each license check runs under
 * a lock and only a change of feature state calls enable or disable. enable acquires an alive lock
 * and starts remaining-time tracking, stats, the lifecycle controller, the cloud data module,
 * optimization per the auto-extend setting and, below API 24, the collector; disable stops the
 * same parts. reset reinitializes five mode and rules storages.
 */
package com.zenrivio.batteryadvisor.component;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.alivelock.AliveLock;
import com.zenrivio.android.alivelock.AliveLockManagerDelegate;
import com.zenrivio.android.component.Component;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.batteryadvisor.callbacks.DefaultLifecycleCallback;
import com.zenrivio.batteryadvisor.callbacks.LifecycleCallback;
import com.zenrivio.batteryadvisor.clouddata.CloudManager;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.storage.BaConfig;
import com.zenrivio.collect.Collector;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.license.FeatureChecker;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.remaintimelib.RemainTimeManager;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.stats.core.Stats;

/**
 * Class BAComponent - The MCA component class for BO.
 * 
 */
public class BAComponent implements Component, LicenseObserver {
    // The mlock to prevent from setting mcafee license state concurrently.
    private Object lock = new Object();

    private Stats stats;
    /**
     * Acquired in enable and released in disable; disable runs only after an enable, so it is set
     * by then.
     */
    private AliveLock aliveLock;
    /**
     * Last applied feature state; starting false means a first check that finds the feature off
     * does nothing, while one that finds it on runs enable.
     */
    private boolean enabled = false;
    protected final Context context;
    /**
     * Created in initialize and cleared by disable, so enable recreates it when needed.
     */
    protected LifecycleCallback controller;
    private CloudManager cloudDataManager;
    private RemainTimeManager remainTimeManager;

    /**
     * Constructor
     * 
     * @param context Application Context
     * @param attrs Component Attributes
     **/
    public BAComponent(Context context, AttributeSet attrs) {
        this.context = context.getApplicationContext();
    }

    /**
     * Disable the feature.
     */
    protected void disable() {
        Log2.debug("BAComponent", "disableBA()");
        // Disable the data module
        cloudDataManager.setEnabled(false);
        // Stop the component controller.
        if (null != controller) {
            // The controller is stopped, released and dropped, so the next enable builds a fresh
            // one through createController.
            controller.onStop();
            controller.onRelease();
            controller = null;
        }
        
        // These managers are assigned in initialize, so disable must not run before initialize
        // has.
        remainTimeManager.disable();
        stats.disable();
        // Releases the lock acquired at the start of enable.
        aliveLock.release(context);
        OptimizationManager.getInstance(context).disable();
        
        // The collector is driven only below API level 24, Android 7.0; enable uses the same test,
        // so start and stop stay paired.
        if (Build.VERSION.SDK_INT < 24) {
            Collector.getInstance(context).stop();
        }
    }

    /**
     * Enable the feature.
     */
    protected void enable() {
        Log2.debug("BAComponent", "enableBA()");
        
        // Acquire the alive lock.
        aliveLock = new AliveLockManagerDelegate(context).acquire("BAComponent");
        
        // Start the RemainTimeManager to refresh remaining time. 
        remainTimeManager.enable();
        stats.enable();
        remainTimeManager.refresh();
        
        // disable sets controller to null, so a re-enable after a disable creates a new one here.
        if (null == controller) {
            createController();
        }

        // Start the component controller.
        controller.onStart();
        // Enable the data module
        cloudDataManager.setEnabled(true);
        
        // Update the Optimization feature.
        if (BaConfig.isAutoExtend(context)) {
            // With auto-extend set optimization is enabled, otherwise it is disabled explicitly,
            // so each enable leaves it matching the current setting.
            OptimizationManager.getInstance(context).enable();
        } else {
            OptimizationManager.getInstance(context).disable();
        }
        
        if (Build.VERSION.SDK_INT < 24) {
            Collector.getInstance(context).start();
        }
    }

    /**
     * Create the component controller.
     */
    protected void createController() {
        // Subclasses can override this to supply another LifecycleCallback; enable calls it
        // whenever controller is null.
        controller = new DefaultLifecycleCallback();
    }

    @Override
    public String getName() {
        return "bo";
    }

    @Override
    public void initialize() {
        // Create the component by default.
        this.createController();
        // The managers must be set before onLicenseChanged below, because enable and disable use
        // them.
        remainTimeManager = RemainTimeManager.getInstance(context);
        cloudDataManager = CloudManager.getInstance(context);
        stats = Stats.getInstance(context);

        // Register component
        ComponentRegistrar cr = new ComponentRegistrar(context);
        cr.register(this);

        // Trigger the initial enable
        onLicenseChanged();
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onLicenseChanged() {
        Log2.debug("BAComponent", "onLicenseChanged");

        // The lock serializes checks so two concurrent license changes cannot both run enable or
        // both run disable.
        synchronized (lock) {
            FeatureChecker featureChecker = new FeatureChecker(context,
                    context.getString(ResourceIds.StringRes.feature_bo));
            boolean newIsEnabled = featureChecker.isEnabled();
            if (Log2.isLoggable("BAComponent", Log.DEBUG))
                Log2.debug("BAComponent", "enabled = " + newIsEnabled
                        + "mIsEnabled = " + enabled);

            // Example: enabled is false and the checker now reports true, so enabled becomes true
            // and enable runs; a second call that again reports true changes nothing.
            if (newIsEnabled != enabled) {
                enabled = newIsEnabled;
                if (enabled) {
                    enable();
                } else {
                    disable();
                }
            }
        }
    }

    /**
     * Calls initialize on each of the five mode and rules storages; the enabled state, alive lock
     * and running managers are not touched.
     */
    @Override
    public void reset() {
        // Reset the data in storages
        StorageManagerDelegate storageManager = new StorageManagerDelegate(
                context);
        ((EditableStorage) storageManager.getStorage(
                "com.zenrivio.batteryadvisor.mode")).initialize();
        ((EditableStorage) storageManager.getStorage(
                "com.zenrivio.batteryadvisor.mode.customized")).initialize();
        ((EditableStorage) storageManager.getStorage(
                "com.zenrivio.batteryadvisor.mode.restore")).initialize();
        ((EditableStorage) storageManager.getStorage(
                "com.zenrivio.batteryadvisor.rules")).initialize();
        ((EditableStorage) storageManager.getStorage(
                "com.zenrivio.batteryadvisor.rules.customized")).initialize();
    }
}
