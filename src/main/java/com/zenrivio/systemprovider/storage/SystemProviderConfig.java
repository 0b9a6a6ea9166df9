package com.zenrivio.systemprovider.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The system provider's settings: whether the pre-install check is on (the default).
 */
public final class SystemProviderConfig {
    private static SystemProviderConfig instance = null;
    private final SharedPreferences prefs;

    private SystemProviderConfig(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("systemprovider.storage", Context.MODE_PRIVATE);
    }

    public static synchronized SystemProviderConfig getInstance(Context context) {
        if (instance == null) {
            instance = new SystemProviderConfig(context);
        }
        return instance;
    }

    public boolean isEnabled() {
        return prefs.getBoolean("enabled", true);
    }
}
