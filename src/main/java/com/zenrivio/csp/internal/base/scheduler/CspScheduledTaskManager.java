package com.zenrivio.csp.internal.base.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the scheduler's alarms (action com.zenrivio.csp.intent.action.SCHEDULER) and runs the
 * tasks that are due.
 */
public class CspScheduledTaskManager extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TaskScheduler.getInstance(context).onAlarmIntent(context, intent);
    }
}
