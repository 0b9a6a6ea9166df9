/*
 * Loads the configuration at startup and runs load callbacks once the sources finish syncing. init
 * copies the default asset into preferences on first run and builds the ConfigManager.
 * syncAndStart asks the sources to sync and starts a thread that polls the manager, then drains
 * the callbacks queued by addCallback. The synced flag and the callback list are shared between
 * callers and that thread, and the list is guarded by this object's monitor.
 */
package com.zenrivio.android.configurations.core.manager;

import android.content.Context;

import com.zenrivio.android.configurations.core.ConfigurationRegistry;
import com.zenrivio.android.configurations.core.assets.AssetReader;

import java.util.ArrayList;

public class ConfigLoader  {
    private ConfigManager manager;
    private Context context;
    /**
     * Volatile because the polling thread writes it and addCallback reads it.
     */
    private volatile boolean synced = false;
    private ArrayList<ConfigCallback> pendingCallbacks;
    private PreferenceStore preferences;

    public Runnable syncRunnable;

    public ConfigLoader(Context context) {
        this.syncRunnable = new Runnable() {
            @Override
            public void run() {
                runPendingCallbacks();
            }
        };
        this.context = context;
        this.preferences = ConfigurationRegistry.getPreferences();
        this.pendingCallbacks = new ArrayList<>();
    }

    /**
     * Copies the asset only when no config is saved yet, so later changes to the asset are not
     * picked up after a successful copy.
     */
    private void ensureLoaded() {
        String savedConfig = getSavedConfig();
        if (savedConfig == null) {
            String defaultConfig = ConfigurationRegistry.getDefaultConfig();
            if (defaultConfig != null) {
                String configData = AssetReader.readAsset(context, defaultConfig);
                saveDefaultConfig(configData);
            }
        }
    }

    public void startThread() {
        Thread syncThread = newSyncThread();

        syncThread.start();
    }

    /**
     * The getters below dereference manager, so init must run first. If a source class cannot be
     * loaded or created, the exception is swallowed and sources stays null, so every lookup falls
     * back to the saved defaults.
     */
    public void init(Context applicationContext)  {
        this.manager = getManager();

        try {
            ensureLoaded();
            this.manager.init(this.context);
        } catch (ClassNotFoundException e) {
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) { }
    }


    public Thread newSyncThread() {
        return new Thread(this.syncRunnable);
    }

    /**
     * Shares the monitor with the drain in runPendingCallbacks. Once syncing has finished, a
     * callback runs at once on the caller's thread; before that it is queued and later runs on the
     * sync thread.
     */
    public synchronized void addCallback(ConfigCallback callback) {
        if (synced) {
            callback.onLoad();
        } else {
            pendingCallbacks.add(callback);
        }
    }

    /**
     * Before init this returns a fresh, unstored ConfigManager on every call.
     */
    public ConfigManager getManager() {
        return manager == null ? new ConfigManager(context) : manager;
    }

    public void saveDefaultConfig(String json) {
        preferences.putString("firebase_default_config", json);
    }

    public void syncAndStart() {
        getManager().syncAll();
        this.startThread();
    }

    public String getString(String key) {
        return manager.getString(key);
    }

    public long getLong(String key) {
        return manager.getLong(key);
    }

    /**
     * Polls isSyncCompleted every 10 ms until it reports true, then runs and removes each queued
     * callback in order.
     */
    public void runPendingCallbacks() {
        synced = getManager().isSyncCompleted();

        while (!synced) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            synced = getManager().isSyncCompleted();
        };

        synchronized (this) {
            for (int i = 0; i < pendingCallbacks.size(); i++) {
                ConfigCallback callback = pendingCallbacks.get(i);

                callback.onLoad();

                pendingCallbacks.remove(callback);
                // the removal shifts the next callback into this index
                i--;
            }
        }
    }

    public String getSavedConfig() {
        return preferences.getString("firebase_default_config", null);
    }

    public boolean getBoolean(String key) {
        return manager.getBoolean(key);
    }
}
