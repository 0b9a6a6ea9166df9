/*
 * Static holder that wires configuration loading for the app: it keeps the Context, the
 * PreferenceStore, the ConfigLoader and the name of the default config asset. Calls must go
 * setAppContext, then setDefaultConfig, then init, then registerOnLoad. init dereferences the
 * context, and the loader reads both the preferences and the asset name while it initialises.
 * registerOnLoad does nothing until init has created a loader.
 */
package com.zenrivio.android.configurations.core;

import android.annotation.SuppressLint;
import android.content.Context;

import com.zenrivio.android.configurations.core.manager.ConfigCallback;
import com.zenrivio.android.configurations.core.manager.ConfigLoader;
import com.zenrivio.android.configurations.core.manager.PreferenceStore;

public class ConfigurationRegistry {
    private static Context appContext;
    @SuppressLint("StaticFieldLeak")
    private static ConfigLoader configLoader;
    private static PreferenceStore preferences;
    private static String defaultConfig;

    public static String getDefaultConfig() {
        return defaultConfig;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * Each call makes the sources sync again and starts a new waiting thread, even when earlier
     * callbacks have already run.
     */
    public static void registerOnLoad(final ConfigCallback callback) {
        if (configLoader != null) {
            configLoader.addCallback(callback);
            configLoader.syncAndStart();
        }
    }

    public static void setDefaultConfig(String defaultConfig1) {
        defaultConfig = defaultConfig1;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void init() {
        // Preferences are created first because the ConfigLoader constructor reads them through
        // getPreferences.
        preferences = new PreferenceStore(appContext.getApplicationContext());

        configLoader = createConfigLoader();
        if (configLoader != null)
            configLoader.init(appContext.getApplicationContext());
    }

    public static ConfigLoader getConfigLoader() {
        return configLoader;
    }

    protected static ConfigLoader createConfigLoader() {
        return new ConfigLoader(appContext);
    }

    public static PreferenceStore getPreferences() {
        return preferences;
    }
}
