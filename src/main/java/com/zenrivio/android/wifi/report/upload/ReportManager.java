/*
 * Decides when collected reports are uploaded and runs the upload. reportIfDue compares the time
 * passed in with the last report time stored in shared preferences. When a full interval from
 * WifiSettings has passed, it posts uploadReport to the TaskExecutor handler. An atomic flag stops
 * a second call from starting while a check or upload is in flight; it is cleared when the check
 * returns early and after the posted upload finishes. A successful upload stores the new time,
 * clears the cache and purges expired entries.
 */
package com.zenrivio.android.wifi.report.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.config.WifiSettings;
import com.zenrivio.android.wifi.report.db.WifiDataCache;
import com.zenrivio.android.wifi.report.utils.DataUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Schedules and uploads collected Wi-Fi reports.
 */
public class ReportManager {


    private AtomicBoolean uploading = new AtomicBoolean(false);
    private Context context;
    private static ReportManager instance = null;
    private static String PREFS_NAME = "wifi_protection";
    private static String KEY_LAST_REPORT_TIME = "key_last_report_time";

    private ReportManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Lazily creates one shared instance; later calls ignore their context argument.
     */
    public static synchronized ReportManager getInstance(Context context) {
        if(instance == null) {
            instance = new ReportManager(context);
        }
        return instance;
    }

    private void saveLastReportTime(long time) {

        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(KEY_LAST_REPORT_TIME, time);
        editor.apply();
    }

    private long loadLastReportTime() {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        // 0 means no report time has been saved yet.
        return sharedPref.getLong(KEY_LAST_REPORT_TIME, 0);
    }


    public void reportIfDue(final long now) {
        if(!uploading.getAndSet(true)) {
            long lastReportTime = loadLastReportTime();
            // The first call only records a baseline, so the first upload waits a full interval
            // after it.
            if(lastReportTime == 0) {
                saveLastReportTime(now);
                lastReportTime = now;
            }
            final long lastTime = lastReportTime;
            long reportInterval = WifiSettings.getInstance(context).getDataReportInterval();
            if (Log2.isLoggable("WiFiReportManager", Log.DEBUG))
                Log2.debug("WiFiReportManager", "need report data? " + (!(lastReportTime + reportInterval > now)) + ",connected time:" + now+",last time:"+lastTime);

            // An upload is due once now reaches last time plus interval: with last 1000 and
            // interval 500, now 1499 skips and now 1500 uploads. now and the interval are compared
            // directly, so they must share one unit.
            if (lastReportTime + reportInterval > now) {
                uploading.set(false);
                return;
            }

            TaskExecutor.getHandler().post(new Runnable() {
                @Override
                public  void run() {
                    boolean success = uploadReport();
                    if (Log2.isLoggable("WiFiReportManager", Log.DEBUG))
                        Log2.debug("WiFiReportManager", "data report success ? " + success);

                    if (success) {
                        // Saves the time passed to reportIfDue, not the time the upload finished;
                        // on failure nothing is saved, so the next call tries again.
                        saveLastReportTime(now);
                        WifiDataCache.getInstance(context).purgeExpired();
                    }
                    uploading.set(false);

                }
            });

        }

    }

    boolean uploadReport() {
        DataSender sender = new DataSender(context);
        DataSource store = new DataSource(context);
        // Payloads are built before the Wi-Fi and battery check, even when that check then blocks
        // sending.
        List<String> dataList = store.collectPayloads();
        boolean wifiConnected = isSafeZone();
        boolean success = false;
        if (Log2.isLoggable("WiFiReportManager", Log.DEBUG))
            Log2.debug("WiFiReportManager", "isSafeZone? = " + wifiConnected + ",Data size: " + dataList.size());
        if (dataList.size() > 0) {
            if (wifiConnected && wifiConnected) {
                int result = sender.sendAll(dataList);

                if (Log2.isLoggable("WiFiReportManager", Log.DEBUG))
                    Log2.debug("WiFiReportManager", "dataSender result = " + result);

                // Only a 200 from the last request counts as success; when a later page fails,
                // pages already sent stay in the cache and are sent again next time.
                if (result == 200) {
                    success = true;
                    store.clearStore();
                }
            }
        }
        return success;
    }

    /*
       Report only while connected to Wi-Fi and the battery is not low
         */
    boolean isSafeZone() {
        return DataUtils.isWifiConnected(context) && !DataUtils.isBatteryLow(context);
    }
}
