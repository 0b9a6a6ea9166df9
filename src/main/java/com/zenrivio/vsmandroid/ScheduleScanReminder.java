package com.zenrivio.vsmandroid;

import android.content.Context;

import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleReminder;

/**
 * Fires the scheduled scan ("mfe.schedule.vsm.oss").
 */
final class ScheduleScanReminder implements ScheduleReminder {
    private static final long serialVersionUID = 1L;

    @Override
    public void remind(Context context, int postponedCount, ScheduleCallback callback) {
        UpdateScheduler.getInstance(context).scheduleOsuTrigger(postponedCount, callback);
    }
}
