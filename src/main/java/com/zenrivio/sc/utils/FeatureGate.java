package com.zenrivio.sc.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the cleaners of the shared external storage may run: only with the permission to
 * write it.
 */
public final class FeatureGate {
    private FeatureGate() {
    }

    public static boolean isEnabled(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
