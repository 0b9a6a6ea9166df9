package com.zenrivio.AppPrivacy.cloudscan;

import android.content.Context;
import android.os.PowerManager;

import com.zenrivio.AppPrivacy.config.ApConfig;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleReminder;

/**
 * Fires the scheduled privacy scan ("mfe.schedule.ap.oss_scan"): the scan is due, and runs when
 * ScheduleScanMgr's rules allow it (screen off, charging).
 */
final class ScheduleScanReminder implements ScheduleReminder {
    private static final long serialVersionUID = 1L;

    @Override
    public void remind(Context context, int postponedCount, ScheduleCallback callback) {
        ApConfig.getInstance(context).setOssMissed(true);
        ScheduleScanMgr.getInstance(context).onConstraintMet();
        callback.complete();
    }

    /**
     * Keeps the device awake from the check until the scheduled scan it starts has ended.
     */
    static final class ScanReminderTask implements Runnable {
        private final PowerManager.WakeLock wakeLock;

        ScanReminderTask(Context context) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ap:oss_scan");
            wakeLock.acquire(60 * 60 * 1000L);
        }

        void finish() {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        @Override
        public void run() {
            finish();
        }
    }
}
