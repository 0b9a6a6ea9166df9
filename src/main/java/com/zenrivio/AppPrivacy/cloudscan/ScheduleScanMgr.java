/*
 * Keeps the scheduled privacy scan (OSS) installed in ScheduleManager and makes up for missed or
 * soon-due runs while the device charges with the screen off. start() registers for config changes
 * and for a charging-only battery constraint, and installs the schedule under
 * mfe.schedule.ap.oss_scan with a ScheduleScanReminder. When charging begins and a scan is missed
 * or the pre-trigger is due, a check is posted ten minutes later. That check confirms screen-off,
 * power and scan need again before asking PrivacyScanMgr to scan and clearing the missed and retry
 * flags. Config changes to the OSS type, date or time rebuild the schedule, and stop() replaces it
 * with a paused trigger.
 */
package com.zenrivio.AppPrivacy.cloudscan;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.zenrivio.AppPrivacy.config.ApConfig;
import com.zenrivio.AppPrivacy.config.ApConfigListener;
import com.zenrivio.AppPrivacy.config.IntervalSetting;
import com.zenrivio.android.attributes.Attributes2;
import com.zenrivio.android.attributes.AttributesManagerDelegate;
import com.zenrivio.android.battery.BatteryConstraint;
import com.zenrivio.android.battery.BatteryInfo;
import com.zenrivio.android.battery.BatteryManager2;
import com.zenrivio.android.battery.BatteryManagerDelegate;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.schedule.DailyTrigger;
import com.zenrivio.schedule.IntervalTrigger;
import com.zenrivio.schedule.PausedTrigger;
import com.zenrivio.schedule.ScheduleManager;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.schedule.ScheduleTrigger;
import com.zenrivio.schedule.WeeklyTrigger;

/**
 * The schedule scan manager to do the job of the schedule scan.
 * 
 */
public class ScheduleScanMgr implements ApConfigListener,
        BatteryManager2.ConstraintObserver {

    private static final String TAG = "ScheduleScanMgr";

    /**
     * Created once, in getInstance, under the class lock.
     */
    private static ScheduleScanMgr instance = null;

    /**
     * 5 * 60 * 60 * 1000 = 18,000,000 ms; a next scheduled run that is this close or closer makes
     * the pre-trigger due.
     */
    private static final long PRE_TRIGGER_INTERVAL = 5 * 60 * 60 * 1000; // 5h

    private Context context;

    // guarded by this
    private boolean scheduled = false;

    private ScheduleScanMgr() {
    }

    /**
     * @return Returns an instance of ScheduleScanMgr.
     */
    public synchronized static ScheduleScanMgr getInstance(Context context) {
        // Only the first call's context is used; a null context when no instance exists throws
        // IllegalArgumentException instead of returning null.
        if (instance == null) {
            if (context == null)
                throw new IllegalArgumentException(
                        "Context should not be null!");

            instance = new ScheduleScanMgr();
            instance.context = context.getApplicationContext();
        }

        return instance;
    }

    private void postScheduleCheck(long delayMillis) {
        // Created before the delay and, on every path through checkAndScan, either handed to
        // startScan or finished.
        final ScheduleScanReminder.ScanReminderTask lowPriTask = new ScheduleScanReminder.ScanReminderTask(
                context);
        TaskExecutor executor = TaskExecutor.getInstance();
        TraceableRunnable traceableRunnable = new TraceableRunnable("AP",
                "check_schedule") {
            @Override
            public void run() {
                checkAndScan(lowPriTask);
            }
        };
        Log2.debug(TAG,"delay a few time to do schedule scan. delayMillis = " + delayMillis);
        // Runs checkAndScan on the executor after the delay, so the conditions are checked at run
        // time rather than when charging began.
        executor.postDelayed(traceableRunnable, delayMillis);
    }

    private void checkAndScan(ScheduleScanReminder.ScanReminderTask lowPriTask) {
        if (canScanNow()) {
            PrivacyScanMgr scanMgr = PrivacyScanMgr.getInstance(context);
            // When startScan returns null, the reminder task is finished here.
            if(scanMgr.startScan(2, lowPriTask) == null) {
                lowPriTask.finish();
            }

            // Both flags are cleared once a scan is requested, even when startScan returned null.
            ApConfig.getInstance(context).setOssMissed(false);
            ApConfig.getInstance(context)
                    .setOssRetry(false);
            // Pre-trigger the next schedule scan.
            if (isPreTriggerDue()) {
                ApConfig.getInstance(context).setOssPreTriggered(true);
            }

            Log2.debug(TAG,"screen off & OSS missed, start AP OSS");

            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "AP OSS missed state: "
                        + ApConfig.getInstance(context).isOssMissed());
                Log2.debug(TAG,"AP OSS retry state: " +
                        ApConfig.getInstance(context).isOssRetry());
            }
        } else {
            lowPriTask.finish();
        }
    }

    private void scheduleOssScan() {
        ScheduleTrigger trigger;

        IntervalSetting cfg = ApConfig
                .getInstance(context).getOssConfig();
        // cfg.time is in seconds and is multiplied by 1000L into milliseconds, so 7,200 becomes
        // 7,200,000 ms; type 1 is daily, type 2 is weekly on cfg.day, and any other type pauses
        // the schedule.
        switch (cfg.type) {
        case 1:
            trigger = new DailyTrigger(1, cfg.time * 1000L);
            break;
        case 2:
            trigger = new WeeklyTrigger(1, cfg.day, cfg.time * 1000L);
            break;
        default:
            trigger = new PausedTrigger();
            break;
        }

        ScheduleManager scheduleMgr = new ScheduleManagerDelegate(context);

        /*
         * Check the existing scheduled task.
         */
        ScheduleManager.Schedule schedule = scheduleMgr
                .get3("mfe.schedule.ap.oss_scan");
        // An existing schedule with an equal trigger is not replaced, so calling start() again
        // leaves it as stored.
        if ((schedule == null) || (trigger.equals(schedule.trigger) == false)) {
            scheduleMgr.set2(
                    "mfe.schedule.ap.oss_scan", trigger,
                    new ScheduleScanReminder());
        }

        Log2.debug(TAG,"Start privacy schedule scan:");

        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "ossCfg = " + cfg);
        }
    }

    private boolean shouldScan() {
        boolean result = false;
        boolean log_on = Log2.isLoggable(TAG, Log.DEBUG);

        // A scan is needed when the scheduled run was missed or the next run is within
        // PRE_TRIGGER_INTERVAL.
        boolean missed = ApConfig.getInstance(context).isOssMissed();
        boolean shouldPreTrigger = isPreTriggerDue();

        if (missed || shouldPreTrigger) {
            result = true;
        } else {
            if (log_on) {
                Log2.debug(TAG, "missed and pretrigger are all false");
            }
        }

        return result;
    }

    /**
     * There are three rules for the schedule scan:<br>
     * 1.Only scan when screen is off; <br>
     * 2.Only scan when power is plugged;<br>
     * 3.Only scan when missed AP OSS or the pre-trigger is due.
     * 
     * @return True if can scan.
     */
    private boolean canScanNow() {
        boolean result = false;
        boolean log_on = Log2.isLoggable(TAG, Log.DEBUG);

        // Screen and power are checked first, so shouldScan, which reads attributes and the stored
        // schedule, runs only when the screen is off and power is plugged.
        if (true != isScreenOff()) {
            if (log_on) {
                Log2.debug(TAG, "screen is on");
            }
        } else {
            if (true != isPowerConnected()) {
                if (log_on) {
                    Log2.debug(TAG, "power is not connected!");
                }
            } else {
                if (shouldScan()) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Call it to know if the pre-trigger is due.
     * 
     * @return True if the pre-trigger is due, false otherwise.
     */
    private boolean isPreTriggerDue() {
        boolean result = false;

        Attributes2 attrs = new AttributesManagerDelegate(
                context)
                .getAttributes("com.zenrivio.ap");
        // Missing attributes disable pre-triggering; an attribute set that lacks the key falls
        // back to the default true and allows it.
        if ((attrs == null)
                || (attrs.getBoolean("enableSchedulePretrigger", true) == false)) {
            return result;
        }

        // Allows one pre-trigger per cycle: once the flag is set, this returns false until it is
        // cleared.
        if (ApConfig.getInstance(context)
                .isOssPreTriggered()) {
            return result;
        }

        ScheduleManager scheduleMgr = new ScheduleManagerDelegate(
                context);
        ScheduleManager.Schedule ossSchedule = scheduleMgr
                .get3("mfe.schedule.ap.oss_scan");
        if (ossSchedule == null)
            return result;

        ScheduleTrigger trigger = ossSchedule.trigger;
        // Only IntervalTrigger schedules are considered; any other trigger type yields false.
        if (trigger instanceof IntervalTrigger) {
            // Example: a next run 3 hours away gives 10,800,000 ms, which is within 18,000,000, so
            // it is due; a next time already passed gives a negative value and is also due.
            long nextInterval = ossSchedule.nextTriggerTime - System
                    .currentTimeMillis();

            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "preTriggerInterval is "
                        + PRE_TRIGGER_INTERVAL);
                Log2.debug(TAG,"nextTriggerInterval is " + nextInterval);
                Log2.debug(TAG,"schedule is " + ossSchedule);
            }

            /*
             * If this interval is shorter than PRE_TRIGGER_INTERVAL,
             * pretrigger it.
             */
            if (nextInterval <= PRE_TRIGGER_INTERVAL) {
                result = true;
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "pre trigger the next schedule scan");
                }
            }
        }

        return result;
    }

    private boolean isScreenOff() {
        PowerManager pwMgr = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        return !pwMgr.isScreenOn();
    }

    private boolean isPowerConnected() {
        boolean result = false;
        boolean log_on = Log2.isLoggable(TAG, Log.DEBUG);

        BatteryManager2 bm = new BatteryManagerDelegate(context);
        BatteryInfo info = bm.getBatteryInfo2();

        if (info != null) {
            // Any non-zero plugged value counts as connected, and missing battery info counts as
            // disconnected.
            result = (info.plugged != 0);
            if (log_on) {
                Log2.debug(TAG,"Power connect is set as connected =  " + result);
            }
        } else {
            if (log_on) {
                Log2.debug(
                        TAG,
                        "Power connect is set as disconnected because battery info is null.");
            }
        }
        return result;
    }

    /**
     * Call it to start this component.
     */
    public synchronized void start() {
        // The scheduled guard keeps the config listener and battery observer from being registered
        // twice.
        if (!scheduled) {
            ApConfig.getInstance(context)
                    .registerListener(this);

            BatteryManager2 bMgr = new BatteryManagerDelegate(context);
            // onConstraintMet is called when this charging requirement is met.
            BatteryConstraint constraint = new BatteryConstraint.Builder()
                    .setRequiresCharging(true).build();
            bMgr.registerConstraintObserver2(constraint, this);

            scheduleOssScan();
            scheduled = true;
        }
    }

    @Override
    public void onConfigChanged(String key) {
        // A change to type, date or time rebuilds the trigger through resetSchedule, which does
        // nothing unless start() has run.
        if ("apconfig_oss_type".equals(key)
                || "apconfig_oss_date".equals(key)
                || "apconfig_oss_time".equals(key)) {
            resetSchedule();
        } else if ("apconfig_status".equals(key)) {
            // stop() leaves this config listener registered, so a later enable of the status still
            // reaches start().
            if (ApConfig.getInstance(context).isApEnabled()) {
                start();
            } else {
                stop();
            }
        }
    }

    /**
     * Call it to stop this component.
     */
    public synchronized void stop() {
        if (scheduled) {
            scheduled = false;
        }
        // The battery observer is unregistered and a paused trigger installed whether or not
        // start() had run.
        BatteryManager2 batteryMgr = new BatteryManagerDelegate(context);
        batteryMgr.unregisterConstraintObserver2(this);

        ScheduleManager scheduleMgr = new ScheduleManagerDelegate(context);
        scheduleMgr.set2("mfe.schedule.ap.oss_scan",
                new PausedTrigger(), new ScheduleScanReminder());
    }

    /**
     * Unlike scheduleOssScan, this always replaces the stored schedule, applies the randomization
     * offset only to daily triggers, and clears the pre-trigger flag so the new cycle may
     * pre-trigger once.
     */
    public synchronized void resetSchedule() {
        if (scheduled) {
            ApConfig apConfig = ApConfig.getInstance(context);
            IntervalSetting cfg = apConfig.getOssConfig();
            // With randomization on, a daily start time earlier than 14 hours
            // is moved 10 hours later.
            long rdnSeconds = 10 * 60 * 60;
            long startSeconds = cfg.time;
            if (cfg.randomized) {
                // Example: 3,600 (01:00) plus 36,000 is 39,600, below 86,400, so the start moves
                // to 11:00; 50,400 (14:00) gives exactly 86,400, which is not below, so it stays.
                if (cfg.time + rdnSeconds < 24 * 60 * 60) {
                    startSeconds += rdnSeconds;
                }
            }
            ScheduleTrigger trigger;
            switch (cfg.type) {
            case 1:
                // startSeconds is a long, so the multiplication is done in long arithmetic.
                trigger = new DailyTrigger(1, startSeconds * 1000);
                break;
            case 2:
                // Weekly triggers use cfg.time without the randomization offset.
                trigger = new WeeklyTrigger(1, cfg.day, cfg.time * 1000L);
                break;
            default:
                trigger = new PausedTrigger();
                break;
            }

            ScheduleManager sm = new ScheduleManagerDelegate(context);
            sm.set2("mfe.schedule.ap.oss_scan", trigger,
                    new ScheduleScanReminder());

            Log2.debug(TAG,"Reset privacy schedule scan:");

            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "ossCfg = " + cfg);
            }

            if (apConfig.isOssPreTriggered()) {
                apConfig.setOssPreTriggered(false);
            }
        }
    }

    @Override
    public void onConstraintMet() {
        Log2.debug(TAG,"onBatterySatisfied");
        if(shouldScan()) {
            Log2.debug(TAG,"need do a schedule scan");
            // 10 * 60 * 1000 = 600,000 ms, ten minutes after charging is detected; checkAndScan
            // checks screen, power and scan need again when it runs.
            postScheduleCheck(10 * 60 * 1000);
        }
    }

}
