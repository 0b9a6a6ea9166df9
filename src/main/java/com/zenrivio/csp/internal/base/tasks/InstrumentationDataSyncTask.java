/*
 * Scheduled task that triggers the policy store's canSend check and works out its own run
 * interval. getStatus resets the last run time to -1 and reports TaskSucceeded whether or not a
 * policy store is available. getFrequency returns a non-negative last run time as is; otherwise it
 * reads the instrumentation sync frequency from the policy, fetched from cache then defaults.
 */
package com.zenrivio.csp.internal.base.tasks;

import android.content.Context;

import com.zenrivio.csp.internal.base.CspManager;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyResult;
import com.zenrivio.csp.internal.base.scheduler.ETaskStatus;
import com.zenrivio.csp.internal.base.scheduler.ETaskType;
import com.zenrivio.csp.internal.base.scheduler.ScheduledTask;
import com.zenrivio.csp.internal.base.telemetry.EventSink;
import com.zenrivio.csp.internal.constants.PolicyLookup;

public class InstrumentationDataSyncTask extends ScheduledTask {

    private static final String TAG = InstrumentationDataSyncTask.class.getSimpleName();
    private Context context;
    public InstrumentationDataSyncTask(Context c) {

        this.context = c;
    }

    @Override
    public ETaskStatus getStatus() {
        LogManager.info(TAG, "Executing CspAPIInstruDataSyncTask Task");
        // Clearing this makes the next getFrequency call consult the policy instead of reusing the
        // stored value.
        setLastRunTime(-1);
        EventSink policyStore = CspManager.getPolicyStore();
        if (policyStore != null) {
            policyStore.canSend();
        }
        return ETaskStatus.TaskSucceeded;
    }

    @Override
    public long getFrequency() {
        long freq = getLastRunTime();
        String ppAppId = "YOUR_POLICY_APP_ID";
        if (freq >= 0) {
            LogManager.info(TAG, "Returning frequency as :" + freq);
        } else {
            PolicyClient policyClient=new PolicyClient(context,false,true);
            PolicyResult policyResult = policyClient.getSerializedPolicy(ppAppId, PolicyLookup.cacheThenDefault);
            // A missing policy, or a sync frequency of zero or less, falls back to 30 * 60 = 1800.
            if(policyResult!=null && policyResult.getPolicy()!= null && policyResult.getPolicy().getInstrumentationPolicy()!=null && policyResult.getPolicy().getInstrumentationPolicy().getSyncFrequency() > 0) {
                freq = policyResult.getPolicy().getInstrumentationPolicy().getSyncFrequency();
            } else {
                freq = 30 * 60;
            }
        }
        return freq;
    }
    @Override
    public ETaskType getTaskType() {
        // Reports INSTRUMENTATION_SYNC_TASK, distinct from the upload task's INSTRUMENTATION_TASK.
        return ETaskType.INSTRUMENTATION_SYNC_TASK;
    }

	@Override
	public String getModuleName() {
		
        return "InstrumentationDataSyncTask";
	}
}
