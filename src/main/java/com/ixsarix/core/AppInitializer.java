package com.ixsarix.core;

import android.content.Context;

import com.ixsarix.utils.CommonPhoneUtils;
import com.zenrivio.android.framework.FrameworkManager;

/**
 * Brings the anti-theft part up once a connection is there: when the app's framework is ready, the
 * device checks in with the command server (its waiting commands then run).
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    public static void initialize(Context context) {
        FrameworkManager.getInstance(context).awaitInitialization();
        CommonPhoneUtils.startWSService(context);
    }
}
