package com.ixsarix.core.services;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.zenrivio.android.collect.TaskExecutor;

/** The job form of BootService. */
public class BootJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                BootService.onBoot(getApplicationContext());
                jobFinished(params, false);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
