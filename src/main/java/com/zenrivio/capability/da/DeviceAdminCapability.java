package com.zenrivio.capability.da;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.ixsarix.managers.DeviceManager;
import com.zenrivio.capability.Capability;

/** Device administration: enabling it asks the user to make the app a device admin. */
public class DeviceAdminCapability implements Capability {

    public DeviceAdminCapability(Context context, AttributeSet attrs) {
    }

    @Override
    public String getCapabilityName() {
        return "mfe:DeviceAdminCapability";
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    public void enable(Activity activity) {
        activity.startActivity(DeviceManager.getInstance(activity).createAdminIntent(null));
    }
}
