package com.zenrivio.datamonetization.service;

import android.app.IntentService;
import android.content.Intent;

import com.zenrivio.datamonetization.scheduler.DataMonetizationTask;

/**
 * Runs the data monetization task when its alarm fires (before Android O).
 */
public class ScheduleAlarmService extends IntentService {

    public ScheduleAlarmService() {
        super("ScheduleAlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new DataMonetizationTask(this).execute();
    }
}
