/*
 * Job service that starts the app-info request through CSPUtility only when the running job's id
 * equals the CSP_GETAPPINFO id. Any other job id is logged and ignored.
 */
package com.alvavo.csp.services;

import android.app.job.JobParameters;
import android.content.Context;

import com.alvavo.csp.CSPUtility;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.commandService.CommandJobServiceBase;
import com.ixsarix.utils.QuaveVexJob;

public class CSPScheduledJobService extends CommandJobServiceBase {

    private static final String TAG = CSPScheduledJobService.class.getSimpleName();

    private static void initiateGetAppInfoTask(Context context) {
        Log2.info(TAG, "Starting getAppInfo");
        CSPUtility.invokeGetAppInfo(context);
    }

    @Override
    protected boolean handleRequest(JobParameters jobParameters) {
        // Name and id are joined with no separator in the log text.
        Log2.debug(TAG,"MMSCOMMAND "+QuaveVexJob.CSP_GETAPPINFO.name()+QuaveVexJob.CSP_GETAPPINFO.getId());
        if (jobParameters.getJobId() == QuaveVexJob.CSP_GETAPPINFO.getId()) {
            initiateGetAppInfoTask(getApplicationContext());
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false from onStopJob tells the job scheduler not to reschedule the job if it
        // is stopped early.
        return false;
    }
}
