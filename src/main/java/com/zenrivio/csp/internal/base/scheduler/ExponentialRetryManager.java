/*
 * Decides whether a failed scheduled task gets a policy-driven retry delay and, if so, picks it
 * from an escalating list of intervals in seconds. goForExponentialRetry loads the app's policy
 * through loadRetryPolicy, which also runs service discovery to fill serviceTypes with each
 * service's retry type; only a service whose type is expo qualifies. The per-task index in
 * retryCounts selects the next interval and moves forward after each use, and initRetryPolicy
 * resets it after a success. The chosen delay is written to the task through setLastRunTime.
 */
package com.zenrivio.csp.internal.base.scheduler;

import android.content.Context;

import com.zenrivio.csp.internal.base.BaseComponent;
import com.zenrivio.csp.internal.base.device.DataUtils2;
import com.zenrivio.csp.internal.base.errorexception.CspErrorId;
import com.zenrivio.csp.internal.base.errorexception.ErrorDetails;
import com.zenrivio.csp.internal.base.logging.AnalyticsLogger;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyResult;
import com.zenrivio.csp.internal.base.request.ServiceDiscoveryClient;
import com.zenrivio.csp.internal.base.request.ServiceInfo;
import com.zenrivio.csp.internal.constants.PolicyLookup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ExponentialRetryManager extends BaseComponent {
	private static final String logTag = ExponentialRetryManager.class.getSimpleName();
	/**
	 * Fallback intervals in seconds, used when the policy gives none or an entry is not a number;
	 * escalation stops at the last value, 7200.
	 */
	final private String defaultIntervals = "300,600,1200,7200";
	private static ReentrantLock lock = new ReentrantLock(true);
	
	private Context context;
	/**
	 * Service name to retry type, filled by discovery; entries are only added there and are
	 * emptied by initRetryPolicy.
	 */
	HashMap<String, String> serviceTypes;
	/**
	 * Per task, the index into retryIntervals of the next delay; a missing entry counts as 0.
	 */
	HashMap<ScheduledTask, Integer> retryCounts;
	ArrayList<String> retryIntervals;
	/**
	 * Set from the policy's ER flag on each successful load; chooses between a plain log line and
	 * an analytics event in logRetryFrequency.
	 */
	private boolean retryEnabled;
	
	public ExponentialRetryManager(Context context) {
		this.context = context;
		serviceTypes = new HashMap<String, String>();
		retryCounts = new HashMap<ScheduledTask, Integer>();
		retryIntervals = new ArrayList<String>();
		this.componentName = "scheduler";
		this.moduleName = "expretry = ";
	}
	
	private void logRetryFrequency(ErrorDetails errorInfo, long retryTime) {
		
		// Without the flag only the delay is logged locally; with it the app id, service, HTTP
		// status and error text go to analytics, with a null status or description turned into
		// empty text.
		if(!retryEnabled) {
			LogManager.info(logTag, "Setting exponential retry frequency as "+ (retryTime));
		} else {
			
			String appId = errorInfo.getAttribute("APPID");
			String service = errorInfo.getAttribute("SVC_NAME");
			String httpCode = errorInfo.getAttribute("HTTPSTATUSCODE");
			httpCode = httpCode == null ? "" : httpCode;
			String reason = errorInfo.getDescription();
			reason = reason == null ? "" : reason;
			
			String msg = String.format("setting exponential retry frequency as %d. appid:%s, svc_name:%s," +
					" ErrorCode:%s, ErrorDesc:%s", retryTime, appId, service, httpCode, reason);		

			AnalyticsLogger.getInstance(context).logExceptionWithDetail(logTag, msg, CspErrorId.ER_FLAG.getErrorId());
		}
	}
	
	private void discoverServices(String appId) {
		
		ServiceDiscoveryClient sdClient = new ServiceDiscoveryClient(context);
		ArrayList<ServiceInfo> slist = sdClient.getServerUrls(appId, "get");
		
		// A failed or empty discovery only logs, and entries left from earlier calls stay in
		// serviceTypes.
		if(slist == null || slist.isEmpty()) {
			LogManager.error(logTag, "service discovery failed for appid :" + appId);
			return;
		}
		
		for(ServiceInfo info : slist) {
			serviceTypes.put(info.getServiceName(), info.getAdditionalParams().getRetryType());
		}
	}
	
	/**
	 * Returns false, which ends the retry, when the error has no app id, the policy cannot be read
	 * or exponential retry is off; a failed discovery does not make it return false.
	 */
	private boolean loadRetryPolicy(ErrorDetails errorInfo) {
		
		String appId = errorInfo.getAttribute("APPID");
		if(appId == null || appId.isEmpty()) {
			LogManager.error(logTag, "Couldn't fetch appId from ErrorInfo obj");
			return false;
		}
		
		String intervals;
		
		PolicyClient policyClient = createPolicyManager();
		policyClient.setParent(this);
		PolicyResult result = policyClient.getSerializedPolicy(appId, PolicyLookup.cacheServerThenDefault);
		if (result == null || result.getPolicy() == null) {
			LogManager.error(logTag, "Failed to get policy for appid :" + appId);
			return false;
		}
		if(!result.getPolicy().getConfig().isExponentialRetryEnabled()) {
			LogManager.info(logTag, "Exponential Retry feature is not enabled in policy for appid :" + appId);
			return false;
		}

		retryEnabled = result.getPolicy().getConfig().isErFlagEnabled();
		
		// discover the services, we need that to know the retry type of each service
		discoverServices(appId);
		
		// Intervals come as a comma separated string such as 300,600,1200,7200; a missing or empty
		// value falls back to the defaults.
		intervals = result.getPolicy().getConfig().getRetryIntervals();
		
		if (intervals == null || intervals.isEmpty()) {
			LogManager.info(logTag, "policy doesn't" +
					" contain all the info required for exponential retry intervals, so setting the interval to default");
			intervals = defaultIntervals;
		}
		
		retryIntervals = DataUtils2.stringToList(intervals, ",");
		return true;
	}
	
	public PolicyClient createPolicyManager() {
		return new PolicyClient(context, true);		
	}
	
	/**
	 * Called by the scheduler after a task succeeds, so the next failure starts again at the first
	 * interval.
	 */
	public void initRetryPolicy(ScheduledTask task) {
		retryCounts.put(task, 0);
		serviceTypes.clear();
	}
	
	public boolean goForExponentialRetry(ErrorDetails errorInfo, ScheduledTask task) {
		
		LogManager.info(logTag, "GoForExponentialRetry called");
		
		if(errorInfo == null) {
			LogManager.error(logTag, "CspErrorInfo was null. without this we will not be able to get AppId and Service");
			return false;
		}
		
		if(!loadRetryPolicy(errorInfo)) {
			LogManager.error(logTag, "InitExponentialRetry failed. Quitting exponential retry.");
			return false;
		}
		
		Integer retryCount;
		long retryTime;
		
		String service = errorInfo.getAttribute("SVC_NAME");
		if(service == null || service.isEmpty()) {
			LogManager.error(logTag, "Failed to fetch service name from error Info obj");
			return false;
		}
			
		// The service named in the error must have been discovered with retry type expo, compared
		// without case; otherwise the caller falls back to its own delay.
		String type = serviceTypes.get(service);
		if(type == null || !type.equalsIgnoreCase("expo")) {
				LogManager.info(logTag, "Exponential retry not enabled for service :" + service);
				return false;
		}
		
		retryCount = retryCounts.get(task);
		if(retryCount == null || retryCount < 0)
			retryCount = 0;
		
		// Counts past the end stay on the last interval. With the defaults, failures get 300, 600,
		// 1200 and then 7200 seconds for every later one, since the stored count never goes above
		// 4.
		if (retryCount >= retryIntervals.size()) {
				retryCount = retryIntervals.size() - 1;
		}
		
		try {
				// If an entry is not a number, the whole list is replaced by the defaults and the
				// same index, held to the last default entry, is read again.
				retryTime = Integer.parseInt(retryIntervals.get(retryCount));
		} catch (NumberFormatException e) {
				retryIntervals = DataUtils2.stringToList(defaultIntervals, ",");			
				if (retryCount >= retryIntervals.size()) {
						retryCount = retryIntervals.size() - 1;
				}
				retryTime = Integer.parseInt(retryIntervals.get(retryCount));
		}
		
		LogManager.info(logTag, "Setting exponential retry frequency as " + (retryTime));
		logRetryFrequency(errorInfo, retryTime);		
		// The delay is stored in the task's lastRunTime field; the count saved next is the index
		// used plus one.
		task.setLastRunTime(retryTime);
		retryCounts.put(task, retryCount + 1);
		
		return true;
	}

}
