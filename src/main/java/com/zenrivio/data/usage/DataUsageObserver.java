/*
 * Watches traffic in the current billing cycle and raises or cancels a tray notification once
 * usage passes a configured share of the monthly allowance. start sets the cycle bounds, a
 * baseline from the stored "Total" usage and the threshold, then registers for configuration and
 * traffic callbacks. Each traffic report adds to a running count on top of the baseline. Checks
 * and cycle resets run on TaskExecutor, and a boolean kept in ConfigStorage makes the notification
 * appear once per crossing.
 */
package com.zenrivio.data.usage;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.data.manager.DataUsageManager;
import com.zenrivio.data.sdk.AppUtils;
import com.zenrivio.data.sdk.DataUsageListener;
import com.zenrivio.data.sdk.DateFormatter;
import com.zenrivio.data.sdk.TrafficMonitor;
import com.zenrivio.data.storage.ConfigStorage;
import com.zenrivio.notificationtray.DefaultNotificationContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.TrayNotification;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;

import java.sql.Date;
import java.util.Calendar;
import java.util.Locale;

public class DataUsageObserver implements EditableStorage.ChangeListener,
        DataUsageListener {
    private static Object lock = new Object();
    private static DataUsageObserver instance = null;

    private Context context = null;
    private long bytesSinceReset = 0; // bytes used since the cycle was last reset
    private long baseUsage = 0; // baseline usage at the start of the cycle
    private long threshold = 0; // usage threshold, > 0 allowed
    private String cycleStart = ""; // start of current cycle
    private String cycleEnd = ""; // end of current cycle

    private DataUsageObserver(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns null when no instance exists yet and context is null; once one is created, later
     * calls return that same object whatever context they pass.
     */
    public static DataUsageObserver getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                if (context == null) {
                    return null;
                }

                instance = new DataUsageObserver(context);
                Log2.info("MobileDataUsageObserver", "New MobileDataUsageObserver instance");
            }
            return instance;
        }
    }

    private static String nextCycleDate(String date) {
        // Date.valueOf needs a yyyy-mm-dd string and throws IllegalArgumentException otherwise, so
        // cycleStart must already be in that form.
        long time = Date.valueOf(date).getTime();

        Calendar c = Calendar.getInstance(Locale.US);
        c.setTimeInMillis(time);
        // Calendar keeps the day where it can and otherwise clamps to the last day of the next
        // month, so a start on day 31 ends on the final day of a shorter month.
        c.add(Calendar.MONTH, 1);

        return DateFormatter.format("yyyy-MM-dd", c).toString();
    }

    private long readThreshold() {
        long bytes = ConfigStorage.getLong(context, "monthly_bandwidth", -1l);
        int percent = ConfigStorage.getInt(context, "notify_threshold", 0);

        // An unset allowance (-1) or a zero percent yields -1, which checkNotify treats as no
        // threshold.
        if (bytes == -1 || percent == 0) {
            return -1;
        }
        else {
            // Multiplying before dividing keeps precision: a 2,000,000,000-byte allowance at 80
            // percent gives 1,600,000,000.
            return (bytes * percent / 100);
        }
    }

    private long readTotalUsage() {
        long sum = DataUsageManager.getInstance(context).getUsage("Total", cycleStart, cycleEnd).totalUsage;

        return sum;
    }

    private void loadCycle() {
        cycleStart = AppUtils.getCycleStart(ConfigStorage.getInt(context, "start_day", 1));
        cycleStart = AppUtils.normalizeDate(cycleStart);
        cycleEnd = nextCycleDate(cycleStart);
    }

    private void resetCycle() {
        Log2.debug("MobileDataUsageObserver", "resetForNewCycle");
        loadCycle();
        // The stored total becomes the new baseline and the running count restarts, so usage
        // already recorded for the cycle is not counted twice.
        baseUsage = readTotalUsage();
        bytesSinceReset = 0l;

        // Hiding and clearing the flag first lets checkNotify show the notification afresh if the
        // new baseline is already over the threshold.
        hideNotify();
        clearNotified();

        checkNotify();
    }

    private void checkNotify() {
        long usage = baseUsage + bytesSinceReset;

        // Example: a baseline of 1,500,000,000 plus 200,000,000 since reset, checked against a
        // 1,600,000,000 threshold, shows the notification. A threshold of -1 or 0 always takes the
        // hide branch.
        if ((threshold > 0) && (usage > threshold)) {
            // The flag stops repeat notifications on each later report while usage stays above the
            // threshold.
            if (!isNotified()) {
                showNotify();
                markNotified();
            }
        }
        else {
            hideNotify();
            clearNotified();
        }
    }

    private Runnable resetRunnable = new TraceableRunnable("DM", "reset_cycle") {

        @Override
        public void run() {
            resetCycle();
        }
    };

    private Runnable notifyRunnable = new TraceableRunnable("DM", "notify_check") {

        @Override
        public void run() {
            try {
                // Each check waits two seconds on the executor thread before reading the counters;
                // an interrupt just ends the wait early.
                Thread.sleep(2000);
            } catch (Exception e) {
            }

            checkNotify();
        }
    };

    private void showNotify() {
        Log2.debug("MobileDataUsageObserver", "showNotify");
        ComponentRegistrar cp = new ComponentRegistrar(context);
        // With the dm component disabled, the notification is cancelled instead of shown, and
        // checkNotify still sets the flag.
        if (cp.isEnabled("dm") == false) {
            hideNotify();
        }
        else {
            int percent = ConfigStorage.getInt(context, "notify_threshold", 0);
            String msg = context.getString(
                    ResourceIds.StringRes.dm_notify_data_used, percent);

            TrayNotification notification = new TrayNotification();
            notification.messageId = context.getResources().getInteger(
                    ResourceIds.IntegerRes.dm_ntf_id_data_used);
            notification.priority = context.getResources().getInteger(
                    ResourceIds.IntegerRes.dm_ntf_priority_data_used);
            notification.flags = 1;
            notification.contentView = new DefaultNotificationContent(
                    ResourceIds.DrawableRes.dm_entry_icon, context
                            .getString(ResourceIds.StringRes.dm_notify_title),
                    msg);
            NotificationTray.getInstance(context).show(notification);

            int mindLevel = ConfigManager.getInstance(context).getInt(
                    ConfigManager.Configuration.MIN_TICKER_PRIORITY_NOTIFICATION_LEVEL) + 1;
            NotificationTray.getInstance(context).addTicker(mindLevel, msg);
        }
    }

    private void hideNotify() {
        Log2.debug("MobileDataUsageObserver", "hideNotify");
        NotificationTray tray = NotificationTray.getInstance(context);
        if (tray != null)
            tray.cancel2(context.getResources().getInteger(
                    ResourceIds.IntegerRes.dm_ntf_id_data_used));
    }

    public void start() {
        loadCycle();
        baseUsage = readTotalUsage();
        bytesSinceReset = 0l;

        threshold = readThreshold();

        ConfigStorage.registerListener(context, this);
        TrafficMonitor.getInstance(context).addListener(this);

        TaskExecutor.execute(notifyRunnable);
    }

    @Override
    public void onStorageChanged(EditableStorage storage, String key) {
        if ((storage == null) || TextUtils.isEmpty(key)) {
            return;
        }

        Log2.debug("MobileDataUsageObserver", "configuration changed: " + key);
        // Other keys are ignored, including the data_used_notify flag that this class writes
        // itself.
        if (key.equals("monthly_bandwidth")
                || key.equals("notify_threshold")) {
            // Clearing the flag lets the notification reappear under the new threshold if usage is
            // still above it.
            clearNotified();

            threshold = readThreshold();
            TaskExecutor.execute(notifyRunnable);
        }
        else if (key.equals("start_day")) {
            TaskExecutor.execute(resetRunnable);
        }
    }

    @Override
    public void onDataUsageChanged(String date, long usage) {
        Log2.debug("MobileDataUsageObserver", "onDataUsageChanged");
        // A report dated on the cycle end starts the next cycle. Its usage is not added to the
        // running count, because the reset rebases on the stored total.
        if (date.equalsIgnoreCase(cycleEnd)) {
            TaskExecutor.execute(resetRunnable);
        }
        else {
            bytesSinceReset += usage;

            TaskExecutor.execute(notifyRunnable);
        }
    }

    public void markNotified()
    {
        ConfigStorage.setBoolean(context, "data_used_notify", true);
    }

    public void clearNotified()
    {
        ConfigStorage.setBoolean(context, "data_used_notify", false);
    }

    public boolean isNotified()
    {
        return ConfigStorage.getBoolean(context, "data_used_notify", false);
    }
}
