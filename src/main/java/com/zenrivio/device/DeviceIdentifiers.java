package com.zenrivio.device;

import android.content.Context;

import com.zenrivio.android.provider.Provider;
import com.zenrivio.android.provider.ProviderManagerDelegate;

/**
 * The device's identifiers, from the device provider: "device_id" is its "id"; empty when the
 * device has none.
 */
public class DeviceIdentifiers {
    public static String getValue(Context context, String name) {
        Provider p = new ProviderManagerDelegate(context).getProvider("provider.device");
        String key = "device_id".equals(name) ? "id" : name;
        String v = (p == null) ? null : p.getOrDefault(key, "");
        return (v == null) ? "" : v;
    }
}
