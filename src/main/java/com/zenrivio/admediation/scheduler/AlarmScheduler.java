/*
 * Schedules two background syncs, Discover and Facebook ad revenue, as one-shot AlarmManager
 * broadcasts to StartAlarmReceiver. scheduleAllAlarms skips a sync whose PendingIntent already
 * exists. Each schedule method reads its interval from the config loader and ignores intervals
 * under five minutes. scheduleAlarm then picks the firing time from the last run time kept in
 * preferences under a per-sync key; if that time has already passed, the sync runs at once on the
 * calling thread instead of through an alarm. Request code 4455 goes with the Discover key and
 * 3344 with the revenue key.
 */
package com.zenrivio.admediation.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.zenrivio.admediation.AppInitializer;
import com.zenrivio.admediation.receiver.StartAlarmReceiver;
import com.zenrivio.android.configurations.core.ConfigurationRegistry;
import com.zenrivio.android.configurations.core.manager.ConfigLoader;
import com.zenrivio.android.configurations.core.manager.PreferenceStore;

public class AlarmScheduler {

    /**
     * Five minutes in milliseconds, 300000; shorter configured intervals leave the sync
     * unscheduled.
     */
    private final long MIN_INTERVAL_MILLIS = 5 * 60 * 1000;

    private void scheduleAlarm(Context context, PendingIntent pendingIntent, long customInterval, String configKeyName) {

        //Retrieve last run time which was saved previously
        long lastRunTime = getLastRunTime(configKeyName);
        long startTime = System.currentTimeMillis();
        AlarmManager alarmManager = getAlarmManager(context);

        // On first run the time to next run will be initialized.
        if (lastRunTime == 0) {
            // API 23 and later use setExactAndAllowWhileIdle so the alarm can fire in Doze. From
            // API 19, set became inexact, so setExact is used there, and older releases use set,
            // which is exact on them. RTC uses wall-clock time and does not wake the device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, startTime + customInterval, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC, startTime + customInterval, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC, startTime + customInterval, pendingIntent);
            }
        } else if (lastRunTime + customInterval > startTime) {

            // Works out to lastRunTime + customInterval: with the last run at 1000, an interval of
            // 300000 and now at 200000, the alarm is set for 301000.
            long updatedNextAlarmTime = (lastRunTime + customInterval - startTime) + startTime;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, updatedNextAlarmTime, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC, updatedNextAlarmTime, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC, updatedNextAlarmTime, pendingIntent);
            }
        } else {
            // The scheduled time has already passed, so run the sync right away.
            StartAlarmReceiver startAlarmReceiver = new StartAlarmReceiver();
            // The config key decides which handler runs. The Discover path needs preferences and
            // returns early, without saving the run time, when they are missing.
            if (configKeyName.equalsIgnoreCase("init_discover_sync_alarm_scheduler_time")) {
                PreferenceStore preferenceStore = ConfigurationRegistry.getPreferences();
                if (preferenceStore == null)
                    return;
                startAlarmReceiver.handleDiscoverSync(context, buildAlarmIntent(context, 4455), preferenceStore);
            } else if (configKeyName.equalsIgnoreCase("init_fb_ad_revenue_alarm_scheduler_time")) {
                startAlarmReceiver.handleFbAdRevenueSync(context);
            }
        }
        // Saved on every other path, including when only an alarm was set, so the next call
        // measures from this moment.
        saveLastRunTime(configKeyName, startTime);// save this everytime it is set
    }

    public long getLastRunTime(String configKeyName) {
        PreferenceStore preferenceStore = ConfigurationRegistry.getPreferences();
        // A missing preference store yields 0, which scheduleAlarm treats as a first run.
        return preferenceStore == null ? 0 : preferenceStore.getLong(configKeyName, 0);
    }

    public PendingIntent getBroadcastIntent(Context context, int reqCode, Intent intent) {
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras with the new
        // ones.
        return PendingIntent.getBroadcast(context, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public Intent buildAlarmIntent(Context context, int reqCode) {
        Intent updateAlarmIntent = new Intent(context, StartAlarmReceiver.class);
        Bundle bundle = new Bundle();
        // The intent carries the Discover flag, the request code and a fixed action. PendingIntent
        // matching compares action and component but not extras, so a changed flag does not make a
        // new match.
        bundle.putBoolean("MMS_CONFIG_SHOW_TWO_CLICK", shouldShowTwoClick());
        updateAlarmIntent.putExtra("request_code", reqCode);
        updateAlarmIntent.putExtras(bundle);
        updateAlarmIntent.setAction("com.zenrivio.admediation.scheduler.START_ACTION");
        return updateAlarmIntent;
    }

    public void scheduleAllAlarms(Context context) {
        //Discover Revenue Sync Scheduler Starts Here
        ConfigLoader configLoader = ConfigurationRegistry.getConfigLoader();
        // The Discover alarm needs both the remote flag and Discover enabled. The Facebook alarm
        // below only needs the config loader.
        if (configLoader != null && configLoader.getBoolean("show_two_click_ads") && shouldShowTwoClick()) {
            // Check for whether the alarm manager already running
            Intent updateAlarmIntent = buildAlarmIntent(context, 4455);
            if (!isAlarmSet(context, 4455, updateAlarmIntent)) {
                scheduleDiscoverSync(context);
            }
        }

        //Discover Revenue Sync Scheduler Ends Here
        //Facebook Ad Revenue Sync Scheduler Starts Here
        // Check for whether the alarm manager already running
        Intent updateAlarmIntent = buildAlarmIntent(context, 3344);
        // The null check also covers scheduleFbAdRevenueSync, which reads the config loader
        // without checking it.
        if (configLoader != null && !isAlarmSet(context, 3344, updateAlarmIntent)) {
            scheduleFbAdRevenueSync(context);
        }
        //Facebook Ad Revenue Sync Scheduler Ends Here
    }

    public void saveLastRunTime(String configKeyName, long runTime) {
        PreferenceStore preferenceStore = ConfigurationRegistry.getPreferences();
        if (preferenceStore != null)
            preferenceStore.putLong(configKeyName, runTime);
    }

    public boolean shouldShowTwoClick() {
        return AppInitializer.isDiscoverEnabled();
    }

    public void scheduleDiscoverSync(Context context) {
        PendingIntent pendingIntent = getBroadcastIntent(context, 4455, buildAlarmIntent(context, 4455));
        long customInterval = ConfigurationRegistry.getConfigLoader().getLong("discover_refresh_interval");
        // Below five minutes nothing is scheduled and no run time is saved.
        if (customInterval >= MIN_INTERVAL_MILLIS) {
            scheduleAlarm(context, pendingIntent, customInterval, "init_discover_sync_alarm_scheduler_time");
        }
    }

    public boolean isAlarmSet(Context context, int requestCode, Intent intentFilter) {
        // FLAG_NO_CREATE returns null instead of creating one, so a non-null result means a
        // PendingIntent with this code and a matching intent already exists.
        return (PendingIntent.getBroadcast(context, requestCode, intentFilter, PendingIntent.FLAG_NO_CREATE) != null);
    }

    public void scheduleFbAdRevenueSync(Context context) {
        PendingIntent pendingIntent = getBroadcastIntent(context, 3344, buildAlarmIntent(context, 3344));
        long customInterval = ConfigurationRegistry.getConfigLoader().getLong("fb_ad_revenue_file_download_interval");
        if (customInterval >= MIN_INTERVAL_MILLIS) {
            scheduleAlarm(context, pendingIntent, customInterval, "init_fb_ad_revenue_alarm_scheduler_time");
        }
    }

    public AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
