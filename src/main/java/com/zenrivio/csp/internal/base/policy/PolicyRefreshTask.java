/*
 * A scheduled task that refreshes the stored policy of each app id PolicyClient reports, using a
 * cache-then-server lookup for each, and folds the per-app results into one task status. Its run
 * frequency comes from the refresh interval in one fixed app id's policy (cache, then default),
 * with a fallback of 1800 seconds.
 */
package com.zenrivio.csp.internal.base.policy;

import android.content.Context;

import com.zenrivio.csp.common.constants.CspErrorType;
import com.zenrivio.csp.internal.base.errorexception.ErrorDetails;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.base.scheduler.ETaskStatus;
import com.zenrivio.csp.internal.base.scheduler.ETaskType;
import com.zenrivio.csp.internal.base.scheduler.ScheduledTask;
import com.zenrivio.csp.internal.constants.PolicyLookup;

import java.util.ArrayList;

public class PolicyRefreshTask extends ScheduledTask {
	private static final String TAG = PolicyRefreshTask.class.getSimpleName();
	private Context context;

	public PolicyRefreshTask(Context context) {
		this.context = context;
	}

	@Override
	public ETaskStatus getStatus() {
		LogManager.debug(TAG, "Executing policy refresh task");

		setLastRunTime(-1);

		boolean hasNetworkError = false;
		ETaskStatus taskStatus = ETaskStatus.TaskSucceeded;
		PolicyClient policyClient = new PolicyClient(this.context, true, false);
		policyClient.setParent(this);
		ArrayList<String> appIDList = policyClient.getAppIds();

		if (appIDList != null && appIDList.size() != 0) {
			for (String appId : appIDList) {
				LogManager.debug(TAG, "refresh policy for " + appId);
				PolicyResult pr = policyClient.getPolicy(appId, PolicyLookup.cacheThenServer);
				// A refresh counts as successful only with a non-null result whose raw policy is
				// non-empty.
				if (pr != null && !pr.getRawPolicy().isEmpty()) {
					LogManager.debug(TAG, "Successfully refreshed policy from backend for appid:" + appId);
				} else {
					LogManager.debug(TAG, "failed to get policy for appid" + appId);
					// One failed app fails the whole run; later successes do not reset it.
					taskStatus = ETaskStatus.TaskFailed;
					ErrorDetails errorDetail = policyClient.getError();
					if (errorDetail != null) {
						// Error details are overwritten by each failure until the first network
						// error; after that the network error's details are kept.
						if (!hasNetworkError)
							setErrorInfo(errorDetail);
						if (errorDetail.getErrorType() == CspErrorType.NETWORK) {
							hasNetworkError = true;
							// A later non-network failure sets the status back to TaskFailed
							// above, which is why the check after the loop restores NetworkError.
							// Example: app1 has a network error and app2 a parse failure, so the
							// loop ends with TaskFailed and the result is NetworkError.
							taskStatus = ETaskStatus.NetworkError;
						} else {
							LogManager.debug(TAG, "task status is sent as failed as it is failing for some other reason");
						}
					}
				}
			}
			if (hasNetworkError) // return network error if any app had network error
			{
				taskStatus = ETaskStatus.NetworkError;
			}
		} else {
			// With no app ids, the task reports TaskSucceeded.
			LogManager.debug(TAG, "No apps found in stored policy table");

		}
		return taskStatus;
	}

	@Override
	public long getFrequency() {
		LogManager.debug(TAG, "CspPolicyRefreshTask::GetFrequency()");
		// 1800 Seconds => 30 mins by default
		long updatedFreq = 30 * 60;
		PolicyClient policyClient = new PolicyClient(this.context, true);
		PolicyResult pr = policyClient.getSerializedPolicy("e4924ad0-c513-11e3-be43-ef8523d0c858",
				PolicyLookup.cacheThenDefault);

		PolicyData data = pr != null ? pr.getPolicyData() : null;
		// A missing policy or a non-positive interval falls back to 1800 seconds.
		if (data != null && data.getParams().getRefreshInterval() > 0)
			return data.getParams().getRefreshInterval();
		else
			return updatedFreq;
	}

	@Override
	public ETaskType getTaskType() {
		return ETaskType.POLICY_REFERSH_TASK;
	}

	@Override
	public String getModuleName() {
		return "PolicyRefreshTask";
	}

}
