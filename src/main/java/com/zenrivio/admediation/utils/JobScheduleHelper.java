/*
 * Schedules FbAdRevenueJobService through JobScheduler so that it runs after a minimum delay once
 * any network is connected. The revenue job service calls scheduleJob after each run, which chains
 * the downloads into a repeating cycle.
 */
package com.zenrivio.admediation.utils;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.zenrivio.admediation.service.FbAdRevenueJobService;
import com.zenrivio.android.diagnostics.Log2;

public class JobScheduleHelper {
    /**
     * JobScheduler replaces a pending job that has the same id, so repeated calls leave one
     * pending job instead of stacking more.
     */
    private final int JOB_ID = 100001;
    private final int fallbackJobId = 1000002;
    private final String TAG = "JobUtils";

    /**
     * @param milliSeconds Minimum latency required for this Job to run
     */
    public void scheduleJob(Context context, long milliSeconds) {
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, " starting ");
        }
        ComponentName serviceComponent = new ComponentName(context, FbAdRevenueJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceComponent);
        // This is only a lower bound; the system may start the job later.
        builder.setMinimumLatency(milliSeconds);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY); // require any network
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
    }


}
