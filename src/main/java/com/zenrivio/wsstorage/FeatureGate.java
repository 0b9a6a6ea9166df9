package com.zenrivio.wsstorage;

import android.content.Context;

/**
 * A feature that the licence turns on or off.
 */
public interface FeatureGate {
    boolean isEnabled(Context context);

    boolean isEnabledPersisted(Context context);

    boolean shouldDisable(Context context);
}
