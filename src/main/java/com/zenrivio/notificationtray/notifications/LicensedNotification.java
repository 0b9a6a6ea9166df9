package com.zenrivio.notificationtray.notifications;

import android.content.Context;

import com.zenrivio.license.Component;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.license.FeatureChecker;

/**
 * This class is to be extended by notifications that depend on a licensed feature.
 *
 */
public abstract class LicensedNotification extends BaseNotification implements Component {
    protected final FeatureChecker licenseChecker;

    protected boolean enabled = false;

    /**
     * Creates new instance of the licensed notification
     * @param context
     */
    public LicensedNotification(final Context context, final int notificationId, final String featureId) {
        super(context, notificationId);
        this.licenseChecker = new FeatureChecker(context, featureId);
    }

    /**
     * Method to check is this notification is licensed and condition is met
     * @return Boolean
     */
    @Override
    protected boolean isActive() {
        // The license is checked first, so an unlicensed feature skips the config and tray lookups
        // in the base check. Both checks must pass for the notification to be active.
        return licenseChecker.isAvailable() && super.isActive();
    }

    /**
     * Method to register for required callbacks
     */
    @Override
    protected void register() {
        super.register();
        // This registration is what delivers onLicenseChanged. The locale observer is added first
        // by the base class.
        new ComponentRegistrar(context).register(this);
    }

    /**
     * Method to unregister from required callbacks
     */
    @Override
    protected void unregister() {
        super.unregister();
        new ComponentRegistrar(context).unregister(this);
    }

    /**
     * Method to refresh the notification based on license.
     */
    @Override
    public void onLicenseChanged() {
        // A notification the user cancelled is not refreshed on license changes. A false
        // overrideControls leaves the current icon state as it is.
        if (!licensed)
            scheduleRefresh(false, false);
    }
}
