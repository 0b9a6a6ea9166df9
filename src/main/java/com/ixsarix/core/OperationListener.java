package com.ixsarix.core;

import android.app.job.JobParameters;

/** Told when a piece of a job's work starts and ends. */
public interface OperationListener {
    void operationStart(String component, String operation);

    void operationEnded(String component, String operation, JobParameters params);
}
