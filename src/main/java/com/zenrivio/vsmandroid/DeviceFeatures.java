package com.zenrivio.vsmandroid;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zenrivio.vsm.storage.PrefStorage;

/**
 * What the device can do that the virus scan depends on. Messaging is taken from the virus scan's
 * setting "has_message_functionality" when set, else from the telephony feature.
 */
public class DeviceFeatures {
    private static DeviceFeatures instance;
    private final Context context;

    private DeviceFeatures(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DeviceFeatures getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceFeatures(context);
        }
        return instance;
    }

    public boolean hasMessageFunctionality() {
        return PrefStorage.getBoolean(context, "has_message_functionality",
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
    }
}
