package com.zenrivio.vsmandroid;

import android.content.Context;

import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleReminder;

/**
 * Fires the scheduled signature update ("mfe.schedule.vsm.osu").
 */
final class ScheduleUpdateReminder implements ScheduleReminder {
    private static final long serialVersionUID = 1L;

    @Override
    public void remind(Context context, int postponedCount, ScheduleCallback callback) {
        UpdateScheduler.getInstance(context).scheduleUpdateTrigger(postponedCount, callback);
    }
}
