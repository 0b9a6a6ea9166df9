package com.ixsarix.core.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.app.job.JobWorkItem;

/** The job form of SMSAndConnectionService: each queued intent is handled in turn. */
public class SMSAndConnectionJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        JobWorkItem work;
        while ((work = params.dequeueWork()) != null) {
            SMSAndConnectionService.handle(this, work.getIntent());
            params.completeWork(work);
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
