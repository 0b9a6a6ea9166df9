package com.intel.messaging.utils;

import android.content.Context;

import com.zenrivio.wsstorage.ConfigManager;

/**
 * Whether this build may promote other apps of the product family.
 */
public final class PromotionUtils {
    private PromotionUtils() {
    }

    /** True when the configuration allows purchase and promotion controls. */
    public static boolean isCrossAppFeatureNameSupported(Context context) {
        return ConfigManager.getInstance(context).getBooleanConfig(
                ConfigManager.Configuration.ENABLE_PURCHASE_AND_PROMOTION_CONTROLS);
    }
}
