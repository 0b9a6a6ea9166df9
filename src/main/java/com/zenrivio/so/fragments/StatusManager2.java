/*
 * Combines battery, memory and storage readings into one colored HTML status text and a risk
 * level, and tells observers only when either of those changes. start() and stop() are reference
 * counted. The first start registers with ComponentRegistrar, adds battery and process listeners
 * for the enabled features, and computes a first status. Every listener callback ends in
 * refreshStatus. Battery callbacks first set batteryState under lock, which chooses the
 * estimating, fully charged or real-time wording. As side effects, refreshStatus can send a
 * one-time "optimized" tip and time-left notices to a connected wearable.
 */
package com.zenrivio.so.fragments;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.batteryadvisor.storage.BaConfig;
import com.zenrivio.batteryadvisor.utils.TimeFormatter;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.license.Component;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.license.FeatureChecker;
import com.zenrivio.remaintimelib.RemainTimeManager;
import com.zenrivio.remaintimelib.listener.BatteryStateListener;
import com.zenrivio.remaintimelib.listener.RemainTimeListener;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.sc.StorageCleanManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.StateManager;
import com.lorberia.utils.WearableDataSender;

import java.util.Observable;

public class StatusManager2 extends Observable implements
        ProcessKiller.ProcessListener, Component,
        BatteryStateListener, RemainTimeListener {

    /**
     * volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile StatusManager2 instance = null;
    /**
     * Guards the battery-state change together with the refresh it drives, and guards the snapshot
     * copy in getStatus.
     */
    private Object lock = new Object();
    /**
     * Stays -1 until it is first read from ProcessKiller in start or refreshStatus.
     */
    private int processCount = -1;
    private Context context;
    /**
     * The last published text and level; refreshStatus compares against it to decide whether to
     * notify.
     */
    private StatusSnapshot snapshot = new StatusSnapshot();
    /**
     * Number of start calls minus stop calls; teardown in stop happens only once it falls to zero
     * or below.
     */
    private int startCount = 0;
    private boolean started = false;
    /**
     * True until the optimized tip is sent, and set back to true whenever the battery is low or
     * charging, so the tip goes out once per recovery.
     */
    private boolean optimizeReminderPending = true;
    private boolean wearSyncEnabled = false;

    /**
     * constants
     */
    private static final int BATTERY_STATE_REAL_TIME_MODE = 2;
    private static final int BATTERY_STATE_ESTIMATING = 1;
    private static final int BATTERY_STATE_FULLY_CHARGED = 3;


    /**
     * Real-time mode applies until a battery callback reports another state.
     */
    private int batteryState = BATTERY_STATE_REAL_TIME_MODE;
    private StatusManager2(Context context) {
        // The application context is kept, so the long-lived singleton does not hold on to the
        // caller's component.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the context from the first call is used; later calls return the existing instance.
     */
    public static StatusManager2 getInstance(Context context) {
        if (instance == null) {
            synchronized (StatusManager2.class) {
                if (instance == null) {
                    instance = new StatusManager2(context);
                }
            }
        }
        return instance;
    }

    /**
     * The resource id names the feature string; a new FeatureChecker is built on every call.
     */
    private boolean isFeatureEnabled(int featureId) {
        FeatureChecker fc = new FeatureChecker(context, context.getString(featureId));
        return fc.isEnabled();
    }

    /**
     * Each flag starts as "fine", so a disabled feature never pulls the status to Reminding.
     * Example: battery is fine and the process count is 40 with a threshold of 30, so isMCOn is
     * false; the text becomes the not-optimized message, the color is text_reminder and the level
     * is Reminding.
     */
    private void refreshStatus() {
        boolean isEBOOn = true;
        boolean isMCOn = true;
        boolean isSOOn = true;
        boolean isLowStorage = false;
        long remainTime = 0;
        boolean isCharging = false;
        long batteryLowThreshold = 0;

        String contentText = "";

        if (isFeatureEnabled(ResourceIds.StringRes.feature_bo)) {
            RemainTimeManager mRemainManger = RemainTimeManager.getInstance(context);
            remainTime = mRemainManger.getRemainingTime();
            isCharging = mRemainManger.isCharging();
            batteryLowThreshold = BaConfig.getBatteryLowThreshold(context);

            if(batteryState == BATTERY_STATE_ESTIMATING)//estimating
            {
                contentText =  context.getString(
                        ResourceIds.StringRes.estimating_notification_text);
            }
            else if(batteryState == BATTERY_STATE_FULLY_CHARGED)
            {
                contentText = context
                        .getString(ResourceIds.StringRes.battery_fully_charged_desc);
            }
            else
            {
                // The battery counts as fine when it is not charging and the remaining time is
                // either 0 or above the low threshold. Example: with a threshold of 30 minutes, 20
                // minutes remaining takes the charge branch.
                if (!(remainTime > 0 && remainTime <= batteryLowThreshold)
                        && !isCharging) {
                    contentText = context.getString(ResourceIds.StringRes.so_remind_optimized);
                    isEBOOn = true;

                    // only one time tip send to watch
                    if (optimizeReminderPending) {
                        // optimized , send success tip.
                        sendWearableReminder();
                        optimizeReminderPending = false;
                    }
                } else {
                    // charge your phone content shows when the remaining time
                    // is low or the device is charging
                    optimizeReminderPending = true;
                    contentText = context.getString(ResourceIds.StringRes.charge_your_device);
                    isEBOOn = false;
                    // Runs on every refresh while the battery is low or charging, so a time-left
                    // notice can be sent again each time.
                    checkChargeReminder();
                }
            }
        }

        if (isFeatureEnabled(ResourceIds.StringRes.feature_mc)) {
            // get process count
            processCount = ProcessKiller.getInstance(context).getProcessCount();
            int threshold = com.zenrivio.mc.data.MemoryConfig.getProcessThreshold(context);

            // A count equal to the threshold already counts as not optimized.
            isMCOn = processCount < threshold;
        }

        if (isFeatureEnabled(ResourceIds.StringRes.feature_sc)) {

            // get disk usage
            int disk_used = com.zenrivio.sc.storage.StorageUsage
                    .getUsedPercent(context);
            int threshold = StorageCleanManager
                    .getLowStorageThreshold(context);
            // Free percent is 100 minus used. Example: 92% used with a threshold of 10 leaves 8%
            // free, and 8 <= 10, so storage is low.
            isLowStorage = (100 - disk_used) <= threshold;
            isSOOn = !isLowStorage;
        }

        // The charge message is kept whenever the battery is not fine. If the battery feature is
        // disabled, isEBOOn stays true and this line alone can set the text.
        if (isEBOOn && (!isMCOn || !isSOOn)) {
            // battery is fine but memory or storage is not: show "Unoptimized your phone"
            contentText = context.getString(ResourceIds.StringRes.so_remind_not_optimize);
        }

        RiskLevel riskLevel = RiskLevel.Safe;
        int colorId = ResourceIds.ColorRes.text_safe;
        if (!isEBOOn || !isMCOn || isLowStorage) {
            colorId = ResourceIds.ColorRes.text_reminder;
            riskLevel = RiskLevel.Reminding;
        }
        // Convert the color to string
        String colorString;
        if (!TextUtils.isEmpty(contentText)) {
            // get content color
            int color = context.getResources().getColor(colorId) & 0x00FFFFFF;
            colorString = String.format("<font color=\"#%06X\">%s</font> ",
                    color, contentText);
        } else {
            // nothing to show
            colorString = "";
            // With nothing to show, the level is forced to Safe, so observers never get Reminding
            // with empty text.
            riskLevel = RiskLevel.Safe;
        }

        if (!colorString.equals(snapshot.text)
                || !snapshot.level.equals(riskLevel)) {
            snapshot.level = riskLevel;
            snapshot.text = colorString;
            setChanged();
            // Observers get a copy, so later changes to snapshot do not alter what they hold.
            notifyObservers(new StatusSnapshot(snapshot));
        }
    }

    private void sendStatusToWearable() {
        WearableDataSender wearableDataSender = WearableDataSender
                .getInstance();
        PutDataMapRequest dataMap = PutDataMapRequest.create("/notification/");
        // Action 0 with a content string carries the time-left text; the reminder tip below uses
        // action 7 with no content.
        dataMap.getDataMap().putInt("action",
                0);
        String contentText = buildTimeLeftText();
        dataMap.getDataMap().putString("content",
                contentText);

        wearableDataSender.sendDataWhenConnected(context, dataMap);
        Log2.debug("SOStatusManager", "sending Data");
    }

    // send optimize reminder tip to wear
    private void sendWearableReminder() {
        WearableDataSender wearableDataSender = WearableDataSender
                .getInstance();
        PutDataMapRequest dataMap = PutDataMapRequest.create("/notification/");
        dataMap.getDataMap().putInt("action",
                7);
        wearableDataSender.sendDataWhenConnected(context, dataMap);
    }

    private String buildTimeLeftText() {
        RemainTimeManager press = RemainTimeManager
                .getInstance(context);
        long remainingTime = press.getRemainingTime();

        // time
        TimeFormatter formatter = new TimeFormatter(0);
        formatter.setTotalMillis(remainingTime);
        String timeString = formatter.format(context, false);

        // The time-left resource prefix is followed directly by the formatted remaining time.
        return  context.getString(ResourceIds.StringRes.so_ba_entry_hour_left) + timeString;
    }

    private void checkChargeReminder() {
        // inform user is on
        StateManager mCurState = StateManager.getInstance(context);
        wearSyncEnabled = mCurState.isWearLowBatteryEnabled();
        if (wearSyncEnabled) {
            // A notice is sent only when the wear low-battery setting and the EBO component config
            // are both enabled.
            if(MSSComponentConfig.EBO.isEnabled(context)) {
                sendStatusToWearable();
            }
        }
    }

    @Override
    public void onBatteryFullyCharged() {
            synchronized (lock) {
                batteryState = BATTERY_STATE_FULLY_CHARGED;
                refreshStatus();
            }

    }

    /**
     * Synchronized on the instance, which is a separate monitor from lock.
     */
    public synchronized void start() {
        startCount++;
        if (Log2.isLoggable("SOStatusManager", Log.DEBUG)) {
            Log2.debug("SOStatusManager", "mStartCount =  " + startCount);
        }
        // Only the first start sets things up; later calls just raise the count.
        if (!started) {

            started = true;

            ComponentRegistrar registrar = new ComponentRegistrar(context);
            registrar.register(this);

            if (isFeatureEnabled(ResourceIds.StringRes.feature_bo)) {
                RemainTimeManager remainingTimeManager =
                        RemainTimeManager.getInstance(context);
                remainingTimeManager.addRemainTimeListener((RemainTimeListener) this);
                remainingTimeManager.addBatteryStateListener((BatteryStateListener) this);
            }

            if (isFeatureEnabled(ResourceIds.StringRes.feature_mc)) {

                // processCount is primed before the listener is added, so refreshStatus below
                // starts from a real count.
                processCount = ProcessKiller.getInstance(context).getProcessCount();
                ProcessKiller.getInstance(context).addListener(this);
            }

            // The initial refresh gives getStatus a meaningful value right after start.
            refreshStatus();
            Log2.debug("SOStatusManager", "Started ");
        }
    }

    @Override
    public void onTimeEstimated(long remainTime, int mode) {
        synchronized (lock) {
            batteryState = BATTERY_STATE_ESTIMATING;
            refreshStatus();
        }
    }

    @Override
    public void onBatteryLowChanged(boolean isLow) {
        if (Log2.isLoggable("SOStatusManager", Log.DEBUG)) {
            Log2.debug("SOStatusManager", "onBatteryLowChanged = " + isLow);
        }
        refreshStatus();
    }

    public synchronized void stop() {

        startCount--;
        if (Log2.isLoggable("SOStatusManager", Log.DEBUG)) {
            Log2.debug("SOStatusManager", "mStartCount =  " + startCount);
        }
        // The started check keeps extra stop calls from unregistering a second time.
        if (started && startCount <= 0) {

            started = false;

            ComponentRegistrar registrar = new ComponentRegistrar(context);
            registrar.unregister(this);
            RemainTimeManager.getInstance(context).removeRemainTimeListener((RemainTimeListener) this);

            ProcessKiller.getInstance(context).removeListener(this);
            Log2.debug("SOStatusManager", "Stopped ");
        }
    }

    @Override
    public void onTimeChanged(long remainTime, int mode) {
        synchronized (lock) {
            batteryState = BATTERY_STATE_REAL_TIME_MODE;
            refreshStatus();
        }
    }

    /**
     * Returns a copy, so callers cannot change the published state.
     */
    public StatusSnapshot getStatus() {
        synchronized (lock) {
            return new StatusSnapshot(snapshot);
        }
    }

    @Override
    public void onStatusChanged() {
        refreshStatus();
    }

    @Override
    public void onLicenseChanged() {
        // A license change can switch features on or off, and refreshStatus rereads every feature
        // check.
        refreshStatus();
    }

    /**
     * Value holder; the copy constructor is used both for notifications and for getStatus.
     */
    public static class StatusSnapshot {
        String text = "";
        RiskLevel level = RiskLevel.Safe;

        public StatusSnapshot() {
        }

        public StatusSnapshot(StatusSnapshot snapshot) {
            text = snapshot.text;
            level = snapshot.level;
        }
    }
}
