package com.zenrivio.datareport;

import android.content.Context;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.datamonetization.scheduler.DataMonetizationTask;

/**
 * Starts the data monetization schedule: prunes old events and plans the next upload.
 */
public final class DataReportLauncher {

    private DataReportLauncher() {
    }

    public static void start(final Context context) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                new DataMonetizationTask(context).execute();
            }
        });
    }
}
