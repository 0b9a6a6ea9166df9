package com.ixsarix.core.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Bundle;

import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

/**
 * The job form of SchedulerService: the job id names the task (QuaveVexJob and QuaveVexIntents
 * share their constant names), and the task's intent, with the job's extras, goes to the scheduler
 * service that runs it.
 */
public class SchedulerJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        QuaveVexJob job = QuaveVexJob.fromId(params.getJobId());
        QuaveVexIntents task = job == null ? null : QuaveVexIntents.fromAction("com.ixsarix." + job.name());
        if (task != null) {
            Intent intent = task.getIntent(this);
            if (params.getExtras() != null) {
                intent.putExtras(new Bundle(params.getExtras()));
            }
            startService(intent);
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
