/*
 * Keeps one named alarm in step with a stored schedule config and an outside active flag. The
 * constructor reads interval, start hour, random range and enabled from the storage named by
 * scheduleKey, falling back to the defaults, then listens for edits. setActive and edits to
 * enabled set the alarm through ScheduleManagerDelegate with a daily or weekly trigger, or delete
 * it by taskName. Edits to the timing keys rebuild the trigger, which is used the next time the
 * alarm is set.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.schedule.DailyTrigger;
import com.zenrivio.schedule.IntervalTrigger;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.schedule.ScheduleReminder;
import com.zenrivio.schedule.ScheduleTrigger;
import com.zenrivio.schedule.ScheduleTimeUtils;
import com.zenrivio.schedule.WeeklyTrigger;

public class CloudScheduler implements EditableStorage.ChangeListener {

    private Context appContext;
    private String taskName;
    private ScheduleTrigger trigger;
    private ScheduleReminder reminder;
    /**
     * Fallback for every key missing from storage; it is never replaced.
     */
    private final ScheduleConfig defaultConfig;
    private ScheduleConfig currentConfig;
    private String scheduleKey;
    private boolean active;
    /**
     * Last run mode recorded by updateRunning or setActive; updateRunning does nothing while it
     * already matches the requested mode.
     */
    private boolean running;

    public CloudScheduler(Context context, String scheduleKey,
            ScheduleConfig scheduleConfig, String taskName,
            ScheduleReminder reminder) {
        this.scheduleKey = scheduleKey;
        this.defaultConfig = scheduleConfig;
        this.taskName = taskName;
        this.reminder = reminder;
        this.appContext = context.getApplicationContext();
        
        // Load config from storage.
        EditableStorage storage = (EditableStorage) new StorageManagerDelegate(
                this.appContext).getStorage(this.scheduleKey);
        // No alarm is set here; active starts false, so the first setActive(true) decides whether
        // one is set.
        loadConfig(storage);
        
        // Start listening the storage changing.
        storage.addListener(this);
    }

    private ScheduleTrigger createTrigger() {
        ScheduleTrigger itrigger = null;
        // Calculate the start offset from the startHour and randomRange
        int newStartOffset = ScheduleTimeUtils.getStartOffset(
                currentConfig.startHour, currentConfig.randomRange);
        // Interval 0 gives a daily trigger and 1 a weekly one on ScheduleTimeUtils' start day; any
        // other value leaves the trigger null and scheduleAlarm then does nothing. Multiplying by
        // 1000L makes the product a long, so an offset of 3600 becomes 3600000 without int
        // overflow.
        if (currentConfig.interval == 0) {
            itrigger = new DailyTrigger(1, newStartOffset * 1000L);
        } else if (currentConfig.interval == 1) {
            int day = ScheduleTimeUtils.getStartDay();
            itrigger = new WeeklyTrigger(1, day, newStartOffset * 1000L);
        }
        return itrigger;
    }

    private void applyConfig(ScheduleConfig config) {
        this.currentConfig = config;
        // Only the trigger object changes; an alarm already set keeps its old timing until
        // scheduleAlarm runs again.
        this.trigger = createTrigger();
    }

    private void scheduleAlarm() {
        if (trigger != null) {
            new ScheduleManagerDelegate(appContext).set2(
                    taskName, trigger, reminder);
        }
    }

    private void cancelAlarm() {
        new ScheduleManagerDelegate(appContext).delete(taskName);
    }

    private void updateRunning(boolean runMode) {
        synchronized (this) {
            if (running != runMode) {
                // The alarm is set only when the new mode is on and the scheduler is active; every
                // other change deletes it, and running takes runMode in both branches.
                if (runMode && active) {
                    scheduleAlarm();
                    running = runMode;
                } else {
                    cancelAlarm();
                    running = runMode;
                }
            }
        }
    }

    public void loadConfig(EditableStorage storage) {
        int interval = storage.getInt2(
                "interval", defaultConfig.interval);
        int startHour = storage.getInt2(
                "start_hour", defaultConfig.startHour);
        int randomRange = storage.getInt2(
                "random_range", defaultConfig.randomRange);
        boolean enabled = storage.getBoolean(
                "enabled", defaultConfig.enabled);
        ScheduleConfig config = new ScheduleConfig(interval, startHour, 
                randomRange, enabled);
        applyConfig(config);
    }

    @Override
    public void onStorageChanged(EditableStorage storage, String key) {
        if (storage == null || TextUtils.isEmpty(key)) {
            return;
        }
        if ("interval".equals(key) || "random_range".equals(key) 
                || "start_hour".equals(key)) {
            // Any timing key reloads the whole config, including enabled, but neither sets nor
            // deletes the alarm.
            loadConfig(storage);
        } else if ("enabled".equals(key)) {
            // This shares the lock with updateRunning, and entering it again there is allowed
            // because Java monitors are reentrant.
            synchronized (this) {
                // Update the currentConfig.enabled and reschedule as needed.
                currentConfig.enabled = storage.getBoolean(
                        "enabled", defaultConfig.enabled);
                updateRunning(currentConfig.enabled);
            }            
        }
    }

    public void setActive(boolean active) {
        synchronized (this) {
            if (this.active != active) {
                this.active = active;
                // Example: active turns true while enabled is true, so the alarm is set and
                // running becomes true; with enabled false the alarm is deleted instead. Passing
                // the current value again returns without touching the alarm.
                if (active && currentConfig.enabled) {
                    scheduleAlarm();
                    running = true;
                } else {
                    cancelAlarm();
                    running = false;
                }
            }
        }
    }
}
