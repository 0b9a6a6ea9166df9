/*
 * Starts the app's background work at launch, driven by static flags that callers set beforehand.
 * setDiscoverEnabled must run before start, because the discover flag defaults to false and gates
 * the source sync, the data sync and the newer-platform alarm. start refreshes the stored source
 * lists, starts a one-time discover data sync, schedules alarms according to the Android version,
 * and then checks whether the ad revenue sync is due. Persistent values live in the registry's
 * preference store, while the tracking and discover source strings are held only in memory.
 */
package com.zenrivio.admediation;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zenrivio.admediation.scheduler.AlarmScheduler;
import com.zenrivio.admediation.analytics.fbrevenue.FbAdRevenueSyncScheduler;
import com.zenrivio.admediation.receiver.StartAlarmReceiver;
import com.zenrivio.admediation.service.DiscoverDataSynchService;
import com.zenrivio.admediation.utils.AdUtils;
import com.zenrivio.android.configurations.core.ConfigurationRegistry;
import com.zenrivio.android.configurations.core.manager.PreferenceStore;

import java.util.Set;

public class AppInitializer {
    /**
     * Written by setEulaAccepted but never read; isEulaAccepted reads the stored preference
     * instead.
     */
    private static boolean eulaAccepted = false;
    private static String trackingSource;
    private static boolean discoverEnabled;
    private static String discoverSource;

    public static void start(Context context) {
        PreferenceStore preferences = ConfigurationRegistry.getPreferences();
        if (isDiscoverEnabled() && preferences != null) {
            syncNewsSources(context);
        }
        // The required flag defaults to true and is cleared right after the service starts, so the
        // sync runs once until the flag is set back. Without preferences or network the flag stays
        // set.
        if (isDiscoverEnabled() && preferences != null && preferences.getBoolean("IS_DISCOVER_DATA_SYNCHING_REQUIRED", true) && AdUtils.isNetworkAvailable(context)) {
            startDataSync(context);
            preferences.putBoolean("IS_DISCOVER_DATA_SYNCHING_REQUIRED", false);
        }

        // Before Android O every alarm is scheduled through AlarmScheduler. From O on, only the
        // receiver's alarm is scheduled, and only when both the remote config flag and discover
        // are on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            new AlarmScheduler().scheduleAllAlarms(context);
        } else {
            StartAlarmReceiver alarmReceiver = new StartAlarmReceiver();
            PreferenceStore preferenceStore = ConfigurationRegistry.getPreferences();
            // Each early return in this branch also skips trackLaunch.
            if (preferenceStore == null) {
                return;
            }
            // Initializing and storing the value of twoclick Ad
            boolean discoverEnabled = isDiscoverEnabled();
            // Stored before the config check, so the preference follows the discover flag even
            // when no alarm is scheduled.
            preferenceStore.putBoolean("MMS_CONFIG_SHOW_TWO_CLICK", discoverEnabled);

            if (!ConfigurationRegistry.getConfigLoader().getBoolean("show_two_click_ads") || !discoverEnabled) {
                return;
            }
            alarmReceiver.scheduleAlarm(context);
        }

        trackLaunch(context);

    }

    public static void setTrackingSource(String source) {
        trackingSource = source;
    }

    private static void storeStringSet(Set<String> sources, String key) {
        ConfigurationRegistry.getPreferences().putStringSet(key, sources);
    }

    public static void setEulaAccepted(boolean isAccepted) {
        // Expects the preference store to be registered. The value is persisted before the
        // in-memory field is updated.
        ConfigurationRegistry.getPreferences().putBoolean("IS_EULA_ACCEPTED", isAccepted);
        eulaAccepted = isAccepted;
    }

    public static boolean isEulaAccepted() {
        PreferenceStore preferences = ConfigurationRegistry.getPreferences();
        return preferences != null && preferences.getBoolean("IS_EULA_ACCEPTED", false);
    }

    public static String getTrackingSource() {
        return trackingSource;
    }

    public static void startDataSync(Context context) {
        context.startService(new Intent(context,
                DiscoverDataSynchService.class));
    }

    public static void setDiscoverSource(String source) {
        discoverSource = source;
    }

    public static void setDiscoverEnabled(boolean isDiscoverEnabled) {
        discoverEnabled = isDiscoverEnabled;
    }

    private static void syncNewsSources(Context context) {
        if (AdUtils.isNetworkAvailable(context)) {
            // Only the source names, the map keys, are stored and the weights are dropped. Nothing
            // is written while offline.
            Set<String> newsSources = AdUtils.loadSourceWeights(context,
                    "newsAPI_sources").keySet();
            Set<String> techSources = AdUtils.loadSourceWeights(context,
                    "techNews_sources").keySet();
            storeStringSet(newsSources,
                    "configured_news_sources");
            storeStringSet(techSources,
                    "configured_tech_sources");
        }
    }

    public static boolean isDiscoverEnabled() {
        return discoverEnabled;
    }

    public static String getDiscoverSource() {
        return discoverSource;
    }

    private static void trackLaunch(Context context) {
        FbAdRevenueSyncScheduler syncScheduler = new FbAdRevenueSyncScheduler();
        syncScheduler.syncIfDue(context);
    }
}
