package com.zenrivio.android.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.android.browser.SiteAdvisorLog;

import java.io.IOException;

/**
 * Class provides access to runtime configuration.
 * This is the mutable data that is stored in shared preferences.
 */
public class RuntimeConfig {
    /**
     * Store class provides access to persistent runtime data.
     */
    public static class ConfigStore {
        private final SharedPreferences prefs;
        public final Context context;
        private boolean browserToastEnabled = false;
        private boolean userPrefEnabled = false;

        /**
         * Missing keys default to true. Writing them straight away makes sure both keys exist in
         * the preferences file.
         */
        private ConfigStore(Context context) {
            this.context = context;
            prefs = context.getSharedPreferences("McAfeeSALiveConfig", Context.MODE_PRIVATE);
            browserToastEnabled = prefs.getBoolean("BrowserToastNotificationEnabled", true);
            userPrefEnabled = prefs.getBoolean("SAUserPrefEnabled", true);
            commitQuietly();
        }

        /**
         * Setters stay non-throwing: a failed write is only logged and the in-memory value is
         * kept.
         */
        private void commitQuietly() {
            try {
                commit();
            } catch (IOException e) {
                SiteAdvisorLog.logWarning("Unable to commit shared preferences", e);
            }
        }

        /**
         * Enables the browser toast notification setting.
         */
        public synchronized void enableToastNotification() {
            browserToastEnabled = true;
            commitQuietly();
        }

        /**
         * Disables the browser toast notification setting.
         */
        public synchronized void disableToastNotification() {
            browserToastEnabled = false;
            commitQuietly();
        }

        /**
         * @return True, if the browser toast notifications are enabled.
         */
        public synchronized boolean isToastNotificationEnabled() {
            return browserToastEnabled;
        }

        /**
         * Enables the stored user preference setting.
         */
        public synchronized void enableProtection() {
            userPrefEnabled = true;
            commitQuietly();
        }

        /**
         * Disables the stored user preference setting.
         */
        public synchronized void disableProtection() {
            userPrefEnabled = false;
            commitQuietly();
        }

        /**
         * @return True, if the stored user preference setting is enabled.
         */
        public synchronized boolean isProtectionEnabled() {
            return userPrefEnabled;
        }

        /**
         * Commits the current state to the persistent storage.
         * @throws IOException If the state cannot be persisted.
         */
        public synchronized void commit() throws IOException {
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean("BrowserToastNotificationEnabled", browserToastEnabled);
            editor.putBoolean("SAUserPrefEnabled", userPrefEnabled);

            // Editor.commit reports failure through its return value, which is turned into an
            // exception here.
            if (!editor.commit())
                throw new IOException("Storing runtime configuration failed");
        }
    }

    public final ConfigStore store;
    private static RuntimeConfig instance = null;

    private RuntimeConfig(Context context) {
        store = new ConfigStore(context);
    }

    /**
     * @return Returns the initialized {@link RuntimeConfig} instance
     * or null, if not yet initialized.
     */
    public static RuntimeConfig getInstance() {
        // Not synchronized. Returns null until init has run.
        return instance;
    }

    /**
     * Initializes the {@link RuntimeConfig} class.
     * @param appContext A context whose application context is used.
     */
    public static synchronized void init(Context appContext) {
        // Only the first call has any effect. The application context is kept so that no
        // shorter-lived context is retained by the singleton.
        if (null == instance)
            instance = new RuntimeConfig(appContext.getApplicationContext());
    }

}
