package com.ixsarix.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zenrivio.utils.ContextCondition;

/** The mugshot needs a front camera. */
public class MugshotSupport {

    public static ContextCondition getCondition() {
        return new ContextCondition() {
            @Override
            public boolean isEnabled(Context context) {
                return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
            }
        };
    }
}
