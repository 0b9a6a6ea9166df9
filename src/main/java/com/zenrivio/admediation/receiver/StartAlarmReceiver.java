package com.zenrivio.admediation.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.admediation.AppInitializer;
import com.zenrivio.admediation.analytics.fbrevenue.FbAdRevenueSyncScheduler;
import com.zenrivio.admediation.scheduler.AlarmScheduler;
import com.zenrivio.android.configurations.core.ConfigurationRegistry;
import com.zenrivio.android.configurations.core.manager.PreferenceStore;

/**
 * Runs the sync that an AlarmScheduler alarm stands for: request code 4455 the Discover data sync,
 * 3344 the Facebook ad revenue sync.
 */
public class StartAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int requestCode = intent.getIntExtra("request_code", 0);
        PreferenceStore preferenceStore = ConfigurationRegistry.getPreferences();
        if (requestCode == 4455 && preferenceStore != null) {
            handleDiscoverSync(context, intent, preferenceStore);
        } else if (requestCode == 3344) {
            handleFbAdRevenueSync(context);
        }
    }

    /**
     * Schedules the Discover sync alarm.
     */
    public void scheduleAlarm(Context context) {
        new AlarmScheduler().scheduleDiscoverSync(context);
    }

    /**
     * Syncs the Discover data while two-click ads are shown, and marks the time of the run.
     */
    public void handleDiscoverSync(Context context, Intent intent, PreferenceStore preferenceStore) {
        if (intent.getBooleanExtra("MMS_CONFIG_SHOW_TWO_CLICK",
                preferenceStore.getBoolean("MMS_CONFIG_SHOW_TWO_CLICK", false))) {
            AppInitializer.startDataSync(context);
            preferenceStore.putLong("init_discover_sync_alarm_scheduler_time", System.currentTimeMillis());
        }
    }

    public void handleFbAdRevenueSync(Context context) {
        new FbAdRevenueSyncScheduler().syncIfDue(context);
    }
}
