/*
 * Turns error reports into analytics events. Each public method first writes the message to
 * LogManager's error log. Only when the value-4 bit of SyncDefaults.maxRetries is set does it
 * build an ErrorEventBuilder event and pass it to the sink from CspManager.getAnalyticsSink. One
 * thread id can be excluded: reports from that thread through logException are not sent, while
 * logExceptionWithDetail sends regardless.
 */
package com.zenrivio.csp.internal.base.logging;

import android.content.Context;

import com.zenrivio.csp.internal.base.CspManager;
import com.zenrivio.csp.internal.base.analytics.AnalyticsProcessor;
import com.zenrivio.csp.internal.base.analytics.builder.ErrorEventBuilder;
import com.zenrivio.csp.internal.base.device.DatabaseSetup;
import com.zenrivio.csp.internal.base.device.DeviceUtils;
import com.zenrivio.csp.internal.constants.SyncDefaults;

import java.util.HashMap;

public class AnalyticsLogger {

	/**
	 * Starts at -1, which matches no thread because thread ids are positive, so nothing is
	 * excluded until setExcludedThreadId is called.
	 */
	private long excludedThreadId = -1;
	private static Context appContext = null;
	private static AnalyticsLogger instance = null;

	public static AnalyticsLogger getInstance(Context ctx) {
		if (instance == null)
			instance = new AnalyticsLogger();

		appContext = ctx;

		return instance;
	}

	private boolean sendLog(String eventType, String component, String message,
			String methodName, String errorId, HashMap<String,String> additionalParams, boolean respectExclusion) {
		boolean status = false;

		// Exclusion needs both conditions, so callers passing respectExclusion false always reach
		// the builder.
		if (excludedThreadId == Thread.currentThread().getId() && respectExclusion) {

			LogManager.info("CloudLogger",
					"Logs disabled for this thread id :"
							+ excludedThreadId);

		} 
		else { 
			ErrorEventBuilder errorBuilder = new ErrorEventBuilder();
			errorBuilder
					.setApplicationId("YOUR_CLOUD_APP_ID");
			errorBuilder.setEventType(eventType);
			errorBuilder.setSourceId("NULL");
			errorBuilder.setTimestamp(DeviceUtils.getUnixTimeString());
			errorBuilder.setCreatedTime(DeviceUtils.getTimestampWithOffset());
			errorBuilder.setMachineName(DeviceUtils.getHostName());
			errorBuilder.setMessage(message);
			errorBuilder.setMethodName(methodName);
			errorBuilder
					.setSeverity("critical");
			// logException passes an empty string here, so its events carry no error id.
			if(errorId!=null && !errorId.isEmpty())
				errorBuilder.setErrorId(errorId);
			
			errorBuilder.setComponent(component);
			errorBuilder.setAdditionalInfo("sdk_version=" + DatabaseSetup.getVersionName());
			
			
			if(additionalParams!=null)
			{
				if(additionalParams.get("logrefid")!=null)
					errorBuilder.setLogReferenceId(additionalParams.get("logrefid"));
				
				// Extra info goes after an ampersand, giving "sdk_version=<version>&<extra>", so
				// the version entry stays first.
				if(additionalParams.get("additionalinfo")!=null)
					errorBuilder.setAdditionalInfo(errorBuilder.getAdditionalInfo() + "&" + additionalParams.get("additionalinfo"));
				
				if(additionalParams.get("responsecontext")!=null)
					errorBuilder.setResponseContext(additionalParams.get("responsecontext"));
			}
			
			// With no registered sink the method returns false; otherwise it returns the sink's
			// process result.
			AnalyticsProcessor ap = CspManager.getAnalyticsSink();
			if(ap!=null)
				status = ap.process(errorBuilder.build());
		}

		return status;
	}

	private boolean sendLogWithSource(String eventType, String component,
			String message, String errorId, boolean respectExclusion) {
		return sendLog(eventType, component, message, component, errorId, null, respectExclusion);
	}

	private boolean sendLogWithDefaults(String eventType, String component,
			String message) {
		return sendLogWithSource(eventType, component, message, "", true);
	}

	public void setExcludedThreadId(long excludedThreadId) {
		this.excludedThreadId = excludedThreadId;
	}

	public boolean logException(String component, String message) {
		LogManager.error(component, message);
		// A maxRetries of 7 sends and a value of 3 does not; the local error log is written either
		// way.
		if ((SyncDefaults.maxRetries & 4) != 0)
			return sendLogWithDefaults("exception", component, message);
		else
			return false;
	}

	public boolean logExceptionWithDetail(String component, String message, String errorId) {
		LogManager.error(component, message);
		// Passes respectExclusion false, so unlike logException this also sends from the excluded
		// thread.
		if ((SyncDefaults.maxRetries & 4) != 0)
			return sendLogWithSource("exception", component, message, errorId, false);
		else
			return false;
	}
}
