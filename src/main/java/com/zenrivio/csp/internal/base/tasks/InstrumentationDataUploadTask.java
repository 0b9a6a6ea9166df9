/*
 * Scheduled task that triggers the policy store's isReady check and computes its own run interval,
 * following the same pattern as the sync task but reading the upload frequency. getStatus resets
 * the last run time to -1 and returns TaskSucceeded in every case. getFrequency returns a
 * non-negative last run time unchanged and otherwise looks up the policy from cache then defaults.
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
import com.zenrivio.csp.internal.constants.SyncDefaults;

public class InstrumentationDataUploadTask extends ScheduledTask {

    private static final String TAG = InstrumentationDataUploadTask.class.getSimpleName();
    private Context context;
    public InstrumentationDataUploadTask(Context c) {
        this.context = c;
    }

    @Override
    public ETaskStatus getStatus() {
        LogManager.info(TAG, "Executing CMcInstrumentationDataUploadTask Task");
        // With the last run time at -1, the next getFrequency call goes to the policy rather than
        // reusing a stored value.
        setLastRunTime(-1);
        EventSink policyStore = CspManager.getPolicyStore();
        if (policyStore != null) {
            policyStore.isReady();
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
            PolicyResult policyResult = policyClient.getSerializedPolicy(
                    ppAppId, PolicyLookup.cacheThenDefault);
            // SyncDefaults.syncIntervalSeconds is the default, replaced only when the policy gives
            // an upload frequency above zero; a missing policy, or zero, keeps the default.
            freq = 1 * SyncDefaults.syncIntervalSeconds;
            if(policyResult!=null && policyResult.getPolicy()!= null && policyResult.getPolicy().getInstrumentationPolicy()!=null && policyResult.getPolicy().getInstrumentationPolicy().getUploadFrequency() > 0) {
                freq = policyResult.getPolicy().getInstrumentationPolicy().getUploadFrequency();
            } 
        }
        return freq;
    }
    @Override
    public ETaskType getTaskType() {
        // Reports INSTRUMENTATION_TASK, while the sync task reports INSTRUMENTATION_SYNC_TASK.
        return ETaskType.INSTRUMENTATION_TASK;
    }

	@Override
	public String getModuleName() {

        return "InstrumentationDataUploadTask";
	}
}
