package com.ixsarix.core.services;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.ixsarix.notification.RegisterReminderNotifier;

/** The job form of the register reminder alarm: shows the reminder and sets the next one. */
public class RegisterReminderHandlerJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        RegisterReminderNotifier.handleReboot(getApplicationContext());
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
