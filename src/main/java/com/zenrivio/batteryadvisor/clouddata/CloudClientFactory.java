package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;

import com.zenrivio.batteryadvisor.clouddata.drainrate.DrainRateTask;
import com.zenrivio.schedule.ScheduleReminder;

/**
 * Builds the battery cloud clients by name. Each keeps its server (addr, key, api, api_ver) and
 * its schedule in its settings storage; the server address has no default and must be set there.
 */
public final class CloudClientFactory {
    private CloudClientFactory() {
    }

    public static CloudDataTask create(Context context, String name) {
        String storage;
        DrainRateCallback task;
        ScheduleReminder reminder;
        if ("ba.cloud.client.lookup".equals(name)) {
            storage = "ba.cloud.lookup";
            task = new CloudLookupTask(context);
            reminder = new ScheduleCloudLookupReminder();
        } else if ("ba.cloud.client.report".equals(name)) {
            storage = "ba.cloud.report";
            task = new CloudReportTask(context);
            reminder = new ScheduleCloudReportReminder();
        } else {
            storage = "ba.drainrate.lookup";
            task = new DrainRateTask(context);
            reminder = new ScheduleCloudLookupBatteryDrainReminder();
        }
        CloudScheduler scheduler = new CloudScheduler(context, storage, new ScheduleConfig(1, 2, 4, true),
                name, reminder);
        CloudClient client = new CloudClientImpl(context, storage, task, new CloudRequest("", "", "battery", "1"));
        return new CloudDataTask(scheduler, client);
    }
}
