package com.zenrivio.cloudscan.mc20;

import android.content.Context;

/**
 * Hands out the one cloud settings object.
 */
final class SettingsProvider {
    private static CloudSettingsImpl settings = null;

    static synchronized CloudSettingsImpl getSettings(Context context) {
        if (settings == null) {
            settings = new CloudSettingsImpl(context);
        }
        return settings;
    }
}
