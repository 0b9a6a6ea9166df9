package com.zenrivio.csp.internal.base.app;

import android.content.Context;

import com.zenrivio.csp.internal.base.device.DeviceUtils;

/**
 * The package name of the host app, which names the vendor's service hosts.
 */
public class PackageNameProvider {
    private final Context context;

    public PackageNameProvider(Context context) {
        this.context = context;
    }

    public String getPackageName() {
        return DeviceUtils.getPackageName(context);
    }
}
