/*
 * A scheduled reminder that runs cloud report sync and infection report sending once the device
 * has been up long enough. Otherwise it postpones.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.os.SystemClock;

import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleReminder;

final class ScheduleCloudReportReminder implements ScheduleReminder {
    // Minimal uptime before reporting
    private static final long MIN_REPORT_DELAY = 20 * 60 * 1000L;
    private static final long serialVersionUID = -3990747934865783985L;

    /**
     * Create ScheduleCloudReportReminder instance
     */
    ScheduleCloudReportReminder() {
    }

    @Override
    public void remind(Context context, int reminderType, ScheduleCallback callback) {
        // elapsedRealtime counts from boot. At 5 minutes of uptime, which is not above 1,200,000
        // ms, the reminder postpones by 20 minutes instead of reporting.
        if (SystemClock.elapsedRealtime() <= MIN_REPORT_DELAY) {
            callback.postpone(MIN_REPORT_DELAY);
        } else {
            CloudReportSync.sync(context);
            InfectionReportSender.send(context);
            callback.complete();
        }
    }
}
