/*
 * Connects device control to the "feature_aa" license: initialize registers for license callbacks
 * and evaluates the license at once, and each change starts DeviceControlManager and
 * DeviceControlBlocker when licensed or stops the blocker when not. reset clears the manager's
 * data and the DeviceInfoTable config.
 */
package com.zenrivio.devicecontrol;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.component.Component;
import com.zenrivio.devicecontrol.manager.DeviceControlManager;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.resources.ResourceIds.StringRes;

public class DCComponent implements Component, LicenseObserver {

    /**
     * The application context.
     */
    private final Context   context;

    /**
     * The AA license status (or the licensed states of the sub components).
     */
    private boolean    licensed = false;

    /**
     * Initialize the component.
     * 
     * @param context
     *            The application context.
     * @param attrs
     *            The component attributes.
     */
    public DCComponent(Context context, AttributeSet attrs) {
        this.context = context.getApplicationContext();
    }

    private void enableDeviceControl() {
        DeviceControlManager.getInstance(context).start();
        DeviceControlBlocker.getInstance(context).start();
    }

    /**
     * Only the blocker stops; the manager keeps running.
     */
    private void disableDeviceControl() {
        DeviceControlBlocker.getInstance(context).stop();
    }

    @Override
    public String getName() {
        return "dc";
    }

    @Override
    public void initialize() {
        ComponentRegistrar reg = new ComponentRegistrar(context);

        reg.registerLicenseObserver(this);
        
        onLicenseChanged();
    }

    @Override
    public void onLicenseChanged() {
        ComponentRegistrar reg = new ComponentRegistrar(context);

        // AA enabled states
        boolean status = reg.isFeatureEnabled(context.getString(StringRes.feature_aa));

        // Only a change of state acts. Because licensed starts false, an unlicensed first check
        // does nothing, and repeat callbacks with the same status never restart the services.
        if (status != licensed) {
            licensed = status;

            if (licensed) {
                enableDeviceControl();
            } else {
                disableDeviceControl();
            }
        }
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void reset() {
        // Clear the data
        DeviceControlManager.getInstance(context).clearAll();
        DeviceInfoTable.getInstance(context).clearConfig();
    }
}
