package com.zenrivio.datamonetization.service;

import android.app.job.JobParameters;

import com.zenrivio.commandService.CommandJobServiceBase;
import com.zenrivio.datamonetization.scheduler.DataMonetizationTask;

/**
 * Runs the data monetization task when its job is due (Android O and later); the task ends the
 * job.
 */
public class DataMonetizationJobService extends CommandJobServiceBase {

    @Override
    protected boolean handleRequest(JobParameters params) {
        new DataMonetizationTask(this, this, params).execute();
        return true;
    }

    /** The task schedules its own next run, so a stopped job is not retried. */
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
