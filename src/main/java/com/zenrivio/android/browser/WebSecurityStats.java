/*
 * Keeps per-verdict web lookup counts in a private SharedPreferences file and periodically sends
 * them as "event" reports through ReportManagerDelegate. incrementCount adds to a counter, and
 * checkAndReport compares the stored last-report time with the configured interval, reporting
 * non-zero counts and then zeroing them. All counter reads and writes synchronize on one static
 * lock, so every instance shares a single critical section.
 */
package com.zenrivio.android.browser;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.android.gti.storage.GtiConfig;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;

public class WebSecurityStats {

    public static String PREFS_NAME = "sa_report_stats";
    public static String KEY_LAST_REPORT_TIME = "key_last_report_time";
    public static String KEY_RISKY_COUNT = "key_risky_site_count";
    public static String KEY_SUSPICIOUS_COUNT = "key_suspicious_site_count";
    public static String KEY_UNVERIFIED_COUNT = "key_unverified_site_count";
    public static String KEY_SAFE_COUNT = "key_safe_site_count";
    public static String KEY_FAILED_COUNT = "key_failed_count";

    // Careful cause indexes corresponding to these are used by getCounts()
    private static String[] REPORT_EVENT_KEYS = new String[]{
            "web_security_number_of_risky_sites",
            "web_security_number_of_suspicious_sites",
            "web_security_number_of_safe_sites",
            "web_security_number_of_unverified_sites",
            "web_security_lookup_failed",
            "web_security_lookup_time",
    };
    /**
     * Parallel to REPORT_EVENT_KEYS: entry i gives the action for the report built from
     * getCounts()[i].
     */
    private static String[] REPORT_ACTIONS = new String[]{
            "Risky Web Detected",
            "Suspicious Web Detected",
            "Safe Web Detected",
            "Unverified Web Detected",
            "Lookup Failed",
            "Lookup Time",
    };
    /**
     * Parallel to REPORT_EVENT_KEYS and REPORT_ACTIONS, one label per count index.
     */
    private static String[] REPORT_LABELS = new String[]{
            "Risky Web Sites",
            "Suspicious Web Sites",
            "Safe Web Sites",
            "Unverified Web Sites",
            "Lookup Failed",
            "Lookup Time",
    };

    private final static Object lock = new Object();
    // Default report interval in millis
    private long reportIntervalMillis = 24 * 60 * 60 * 1000;
    private Context context = null;
    private SharedPreferences prefs = null;

    /**
     * The 24-hour initial interval is always replaced here; a configured value of 24 hours gives
     * 24*60*60*1000 = 86,400,000 ms.
     */
    public WebSecurityStats(Context ctx) {
        context = ctx;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Convert hours to milliseconds
        reportIntervalMillis = GtiConfig.getInstance(context).getReportInterval() * 60 * 60 * 1000L;
    }

    /**
     * Called only while lock is held, by checkAndReport. apply() writes asynchronously, so a crash
     * right after may lose the reset.
     */
    private void resetCounters(long reportTime) {
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putLong(KEY_LAST_REPORT_TIME, reportTime);
        editor.putInt(KEY_RISKY_COUNT, 0);
        editor.putInt(KEY_SUSPICIOUS_COUNT, 0);
        editor.putInt(KEY_UNVERIFIED_COUNT, 0);
        editor.putInt(KEY_SAFE_COUNT, 0);
        editor.putInt(KEY_FAILED_COUNT, 0);
        editor.apply();
    }

    /**
     * Returns false without touching counters when the reporting service is unavailable, so
     * checkAndReport keeps the counts and retries on its next call.
     */
    private boolean reportStats() {
        final ReportManager2 delegate = new ReportManagerDelegate(context);
        boolean status = false;

        if (delegate.isAvailable2()) {
            int[] counts = getCounts();

            // Example: counts {3,0,10,0,0,250} produce three reports, for risky (value "3"), safe
            // ("10") and lookup time ("250").
            for (int i = 0; i < REPORT_EVENT_KEYS.length; i++) {
                // Don't send zero counts
                if(counts[i] == 0)
                    continue;
                final Report report = ReportBuilder.create("event");

                report.put("event", REPORT_EVENT_KEYS[i]);
                report.put("feature", "Security");
                report.put("category", "Web Security");
                report.put("action", REPORT_ACTIONS[i]);
                report.put("label", REPORT_LABELS[i]);
                report.put("interactive", String.valueOf(false));
                report.put("desired", String.valueOf(true));

                //  Value
                report.put("value", String.valueOf(counts[i]));
                delegate.report2(report);
            }

            status = true;
        }

        return status;
    }

    private long getLastReportTime() {
        long value = prefs.getLong(KEY_LAST_REPORT_TIME, 0);
        return value;
    }

    /**
     * The index order is risky, suspicious, safe, unverified, failed, then lookup time, which must
     * stay aligned with the three report arrays. Nested use under checkAndReport is fine because
     * Java monitors are reentrant.
     */
    private int[] getCounts() {
        synchronized (lock) {
            int[] values = new int[REPORT_EVENT_KEYS.length];

            values[0] = prefs.getInt(KEY_RISKY_COUNT, 0);
            values[1] = prefs.getInt(KEY_SUSPICIOUS_COUNT, 0);
            values[2] = prefs.getInt(KEY_SAFE_COUNT, 0);
            values[3] = prefs.getInt(KEY_UNVERIFIED_COUNT, 0);
            values[4] = prefs.getInt(KEY_FAILED_COUNT, 0);
            // The sixth slot is the average lookup time from GtiConfig, narrowed to int, rather
            // than a stored counter, so it is never reset here.
            values[5] = (int) GtiConfig.getInstance(context).getAverageLookupTime();
            return values;
        }
    }

    /**
     * A stored time of 0 (first run) or one later than now (clock moved back) restarts the period
     * and discards current counts without reporting. Otherwise counts are reported once currTime -
     * lastReportTime reaches the interval.
     */
    public void checkAndReport() {
        synchronized (lock) {
            final long currTime = System.currentTimeMillis();
            final long lastReportTime = getLastReportTime();

            // Reset report time if it is possible that the device time changed
            if (lastReportTime == 0 || lastReportTime > currTime) {
                resetCounters(currTime);
            }
            // Check if device time is already crossed set report interval
            else if (lastReportTime <= (currTime - reportIntervalMillis)) {
                if (reportStats()) {
                    resetCounters(currTime);
                }
            }
        }
    }

    /**
     * The read-modify-write is done under the shared lock so concurrent increments are not lost;
     * key should be one of the KEY_*_COUNT names to be reported.
     */
    public void incrementCount(String key, int value) {
        synchronized (lock) {
            SharedPreferences.Editor editor = prefs.edit();
            int oldValue = prefs.getInt(key, 0);
            oldValue += value;
            editor.putInt(key, oldValue);
            editor.apply();
        }
    }
}
