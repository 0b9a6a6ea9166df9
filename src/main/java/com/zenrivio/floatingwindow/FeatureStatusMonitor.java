/*
 * Base for status monitors that run only while a licensed feature is enabled. start() registers
 * the monitor once as a license Component and then either activates it at once or leaves it
 * pending. onLicenseChanged() activates a pending monitor when the license turns on and
 * deactivates the monitor when it turns off. stop() clears the flags and unregisters; all three
 * methods hold the object lock, so the activation hooks never run concurrently.
 */
package com.zenrivio.floatingwindow;

import android.content.Context;

import com.zenrivio.license.Component;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.license.FeatureChecker;

/**
 * Base class of monitors
 *
 */
public abstract class FeatureStatusMonitor extends StatusMonitor implements Component {
    private Context appContext;
    private boolean pendingEnable = false;
    private boolean active = false;
    private FeatureChecker licenseChecker;
    private boolean registered;

    public abstract String getFeatureId(Context context);

    public FeatureStatusMonitor(Context context, int id) {
        super(context, id);
        // getFeatureId runs inside this constructor, before subclass field initializers, so it
        // cannot use subclass fields.
        licenseChecker = new FeatureChecker(context, getFeatureId(context));
        appContext = context.getApplicationContext();
    }

    @Override
    public StatusManager.Status getStatus() {
        // Returns null, meaning no status, unless overridden.
        return null;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public void start() {
        synchronized (this) {
            if (!registered) {
                ComponentRegistrar componentRegistrar = new ComponentRegistrar(appContext);
                componentRegistrar.register(this);
                registered = true;
            }
            // Marked pending first, so a license that turns on later still activates the monitor
            // through onLicenseChanged.
            pendingEnable = true;
            if (licenseChecker.isEnabled()) {
                active = true;
                pendingEnable = false;
                onActivated();
            }
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            pendingEnable = false;
            active = false;
            // onDeactivated is called even when the monitor never became active.
            onDeactivated();
            if (registered) {
                registered = false;
                ComponentRegistrar componentRegistrar = new ComponentRegistrar(appContext);
                componentRegistrar.unregister(this);
            }
        }
    }

    @Override
    public void onLicenseChanged() {
        synchronized (this) {
            if (licenseChecker.isEnabled()) {
                if (pendingEnable) {
                    active = true;
                    pendingEnable = false;
                    onActivated();
                }
            } else {
                active = false;
                onDeactivated();
            }
        }
    }

    protected abstract void onActivated();

    protected abstract void onDeactivated();
}
