/*
 * Drives a daily batch cycle: each execute() prunes expired stored events, sets today's trigger
 * flag, then either uses or replaces a stored batch time and schedules the next wake-up through
 * JobScheduler or an alarm. The next batch time is kept in AppConfigStore, where 0 means no time
 * has been chosen yet. A batch only sends when reporting is enabled, today's flag is set, Wi-Fi is
 * connected, the device is on AC or USB power, and today's configured end time is still ahead.
 * startIfCharging and startIfNetworkAvailable check one condition first and then pass through the
 * same full gate.
 */
package com.zenrivio.datamonetization.scheduler;

import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.commandService.CommandJobServiceBase;
import com.zenrivio.datamonetization.dispatch.UserActivityDispatcher;
import com.zenrivio.datamonetization.service.DataMonetizationJobService;
import com.zenrivio.datamonetization.service.ScheduleAlarmService;
import com.zenrivio.datamonetization.storage.RetentionManager;
import com.zenrivio.datamonetization.util.DateCalculator;
import com.zenrivio.datareport.DataReportChecker;
import com.zenrivio.utils.JobSchedulerHelper;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.taskScheduler.ScheduledTask;
import com.ixsarix.utils.TimeUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

public class DataMonetizationTask extends ScheduledTask {

    private Context appContext;
    /**
     * Only set by the three-argument constructor; while it is null, execute() does not report the
     * job as ended.
     */
    private CommandJobServiceBase commandService;
    private JobParameters jobParameters;
    private String logTag = DataMonetizationTask.class.getSimpleName();


    public DataMonetizationTask(Context context) {
        super(context);
        appContext = context;
    }

    public DataMonetizationTask(Context context, CommandJobServiceBase commandService, JobParameters jobParameters) {
        super(context);
        appContext = context;
        this.commandService = commandService;
        this.jobParameters = jobParameters;
    }


    private void pruneOldData() {
        RetentionManager retentionManager = new RetentionManager();
        retentionManager.pruneOldData(appContext);
    }

    /**
     * Joins today's date with the configured batch end time and returns true while that moment is
     * still in the future. If the string fails to parse, parseDateTime gives 0, so this returns
     * false.
     */
    private boolean isWithinInterval() {

        if (Log2.isLoggable(logTag, Log.DEBUG)) {
            Log2.debug(logTag, " >> Time in within interval");
        }

        DateCalculator calculator = new DateCalculator(appContext);
        long startTime = calculator.parseDateTime(calculator.getToday(), calculator.getBatchEndTime());
        long currentTime = System.currentTimeMillis();

        return startTime > currentTime;
    }

    private long getRandomBatchTime() {
        DateCalculator calculator = new DateCalculator(appContext);
        return calculator.getRandomBatchTime();
    }

    /**
     * The order matters. Today's flag is set before scheduleBatch so that tryStartBatch can see
     * it. Yesterday's flag is removed afterwards, so only the current day's key stays stored.
     */
    @Override
    public void execute() {
        pruneOldData();
        saveTriggerState(getStartTriggerKey(), true);
        scheduleBatch();
        clearTrigger();
        // operationEnded is sent only on O and later, and only when a job service passed itself
        // in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  && commandService != null) {
            commandService.operationEnded(logTag, "DataMonetization task ended.", jobParameters);
        }
    }

    public void saveNextBatchTime(long time) {
        AppConfigStore.getInstance(appContext).setDataMonetizationBatchTriggerInterval(time);
    }

    public void saveTriggerState(String key, boolean flag) {
        AppConfigStore.getInstance(appContext).setFlag(key, flag);
    }

    /**
     * Registering a null receiver returns the sticky battery broadcast. Only AC and USB plugs
     * count, so any other plug value, or a missing extra (-1), gives false.
     */
    public boolean isCharging(Context context) {
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean isCharging = status == BatteryManager.BATTERY_PLUGGED_AC || status == BatteryManager.BATTERY_PLUGGED_USB;
        return isCharging;
    }

    public boolean isTriggerSet(String key) {
        return AppConfigStore.getInstance(appContext).isFlagSet(key);
    }

    /**
     * There are three cases. A stored time of 0 schedules a random time tomorrow. A stored time
     * already reached first tries a send and then schedules a new random time tomorrow. A future
     * stored time is scheduled again unchanged. Example: stored at yesterday 22:00 with now 09:00
     * leads to tryStartBatch, then a random slot in tomorrow's window.
     */
    public void scheduleBatch() {
        long nextBatchTime = getNextBatchTime();
        if (nextBatchTime == 0) {
            long randomBatchTime = getRandomBatchTime();
            scheduleBatchAt(randomBatchTime);
        } else if (isTimeReached(nextBatchTime)) {
            tryStartBatch();
            long randomBatchTime = getRandomBatchTime();
            scheduleBatchAt(randomBatchTime);
        } else {
            scheduleBatchAt(nextBatchTime);
        }
    }

    public void scheduleBatchAt(long time) {


        // Falls back to an alarm when the job is already scheduled or below Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !JobSchedulerHelper.hasJob(appContext, QuaveVexJob.DATA_MONETIZATION_TRIGGER_BATCH_SCHEDULER.getId())) {
            Log2.debug(logTag, "Data Monetization will start at = " + TimeUtils.formatDateTime(appContext, time));
            // JobScheduler takes a delay rather than an absolute time, so the target is converted
            // relative to now.
            JobSchedulerHelper.schedule(appContext, DataMonetizationJobService.class, QuaveVexJob.DATA_MONETIZATION_TRIGGER_BATCH_SCHEDULER.getId(), time - System.currentTimeMillis(), true, true, 1);
        } else {

            Intent scheduledIntent = QuaveVexIntents.DATA_MONETIZATION_TRIGGER_BATCH_SCHEDULER.getIntent(appContext);
            ScheduledTask.scheduleIntentTask(appContext, scheduledIntent, ScheduleAlarmService.class, 1, time, true);

        }
        // The time is saved on both paths, so the next execute() compares against it in
        // getNextBatchTime.
        saveNextBatchTime(time);
    }

    public long getNextBatchTime() {
        return AppConfigStore.getInstance(appContext).getDataMonetizationBatchTriggerInterval();
    }

    public boolean isTimeReached(long time) {
        long currentTime = System.currentTimeMillis();
        return currentTime >= time;
    }

    public void tryStartBatch() {

        // The && chain stops at the first false condition, so the Wi-Fi, battery and clock checks
        // run only once reporting is enabled and today's flag is present.
        if (DataReportChecker.isEnabled(appContext) && isTriggerSet(getStartTriggerKey()) && isWifiConnected() && isCharging(appContext) && isWithinInterval()) {

            if (Log2.isLoggable(logTag, Log.DEBUG)) {
                Log2.debug(logTag, " >> start Batch process called");
            }

            startBatch();
        }
    }

    public void startBatch() {
        UserActivityDispatcher dispatcher = new UserActivityDispatcher();
        dispatcher.sendAllBatches(appContext);
    }

    public void startIfCharging() {
        if (isCharging(appContext)) {
            tryStartBatch();
        }
    }

    public void startIfNetworkAvailable() {
        if (isWifiConnected()) {
            tryStartBatch();
        }
    }

    /**
     * Only the TYPE_WIFI network is queried, so a mobile connection alone counts as not connected.
     */
    public boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }

    /**
     * A day's key is the fixed prefix plus that day's yyyy-MM-dd string. getEndTriggerKey builds
     * yesterday's key the same way, and clearTrigger removes that key.
     */
    public String getStartTriggerKey() {
        DateCalculator calculator = new DateCalculator(appContext);
        return "DM_SCHEDULER_TRIGGER_" + calculator.getToday();
    }

    public String getEndTriggerKey() {
        DateCalculator calculator = new DateCalculator(appContext);
        return "DM_SCHEDULER_TRIGGER_" + calculator.getYesterday();
    }

    public void clearTrigger() {
        AppConfigStore.getInstance(appContext).removeFlag(getEndTriggerKey());
    }
}
