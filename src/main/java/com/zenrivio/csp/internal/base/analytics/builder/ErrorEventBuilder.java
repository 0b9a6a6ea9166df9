/*
 * Collects error-report values through setters and turns them into one JSON AnalyticsEvent when
 * build() is called. Setters only store values, so they may run in any order before build().
 * build() splits its output in two. Identity and time values go in as params. The descriptive
 * error fields go in as event data, and only when they are non-blank.
 */
package com.zenrivio.csp.internal.base.analytics.builder;

import com.zenrivio.csp.internal.base.analytics.AnalyticsEvent;
import com.zenrivio.csp.internal.base.analytics.EventFormat;
import com.zenrivio.csp.internal.base.device.DataUtils2;
import com.zenrivio.csp.internal.base.device.DatabaseSetup;
import com.zenrivio.csp.internal.base.device.DeviceUtils;

/*
 * Builds an error csp event from the given event data
 */
public class ErrorEventBuilder {

	/**
	 * All fields start null. The ones without a setter here are package-private, so code in this
	 * package can assign them directly.
	 */
	String applicationId;
	String eventType;
	String sourceId;
	String timestamp;
	String createdTime;
	String dataCenter;
	String machineName;
	String component;
	String methodName;
	String additionalInfo;
	String appDomainName;
	String callDuration;
	String callingApplication;
	String createdBy;
	String errorId;
	String logReferenceId;
	String logType;
	String message;
	String priority;
	String requestContext;
	String responseContext;
	String severity;
	String stackTrace;
	String stateData;
	String url;

	/**
	 * Writes the pair into event data only when DataUtils2.isNonBlank accepts the value, so an
	 * unset field leaves no key behind.
	 */
	private void appendIfPresent(AnalyticsEvent builder, String name,String value) {
		if (DataUtils2.isNonBlank(value)) {
			builder.putEventData(name, value, false);
		}
	}

	public String getAdditionalInfo()
	{
		return this.additionalInfo;
	}

	public void setApplicationId(String appIdToSet) {
		this.applicationId = appIdToSet;
	}

	/**
	 * Reads the fields as they are at call time and creates a new AnalyticsEvent on each call.
	 * Setter calls made afterwards do not change events already built.
	 */
	public AnalyticsEvent build() {
		AnalyticsEvent eventBuilder = new AnalyticsEvent(EventFormat.json,true);

		// These three params are written even when the value is null. SemanticsFilter rejects
		// events whose application id, event type or timestamp is empty.
		eventBuilder.putParam("applicationid", applicationId,false);
		eventBuilder.putParam("eventtype", eventType,false);
		eventBuilder.putParam("timestamp", timestamp,false);

		// sourceid is the only conditional param. GeneralFilter checks it against its config list
		// only when it is present.
		if (DataUtils2.isNonBlank(sourceId)) {
			eventBuilder.putParam("sourceid", sourceId, false);
		}

		eventBuilder.putParam("csp_evtcr_time", createdTime, false);

		// From here on every value goes into event data rather than params, and a null or blank
		// field is left out.
		appendIfPresent(eventBuilder, "datacenter", dataCenter);
		appendIfPresent(eventBuilder, "machinename", machineName);
		appendIfPresent(eventBuilder, "component", component);

		appendIfPresent(eventBuilder, "methodname", methodName);
		appendIfPresent(eventBuilder, "appdomainname", appDomainName);
		appendIfPresent(eventBuilder, "callduration", callDuration);
		appendIfPresent(eventBuilder, "callingapplication", callingApplication);
		appendIfPresent(eventBuilder, "createdby", createdBy);
		appendIfPresent(eventBuilder, "errorid", errorId);
		appendIfPresent(eventBuilder, "logreferenceid", logReferenceId);
		appendIfPresent(eventBuilder, "logtype", logType);
		appendIfPresent(eventBuilder, "message", message);
		appendIfPresent(eventBuilder, "priority", priority);
		appendIfPresent(eventBuilder, "requestcontext", requestContext);
		appendIfPresent(eventBuilder, "responsecontext", responseContext);
		appendIfPresent(eventBuilder, "severity", severity);
		appendIfPresent(eventBuilder, "stacktrace", stackTrace);
		appendIfPresent(eventBuilder, "statedata", stateData);
		appendIfPresent(eventBuilder, "url", url);


		// The trailer is appended to whatever additionalInfo holds, so the result is never blank
		// and additionalinfo is always written. For example, "retry" becomes "retry
		// csp_version=<version name>  platform=<os version>", with two spaces before platform.
		String additionalInfoWithTrailer = this.additionalInfo + " csp_version=" + DatabaseSetup.getVersionName() + "  platform=" + DeviceUtils.getOsVersion();
		appendIfPresent(eventBuilder, "additionalinfo", additionalInfoWithTrailer);

		return eventBuilder;
	}

    public void setEventType(String string) {
    	eventType = string;
    }

	public void setSourceId(String string) {
		sourceId = string;
	}

	public void setTimestamp(String string) {
		timestamp = string;
	}

	public void setCreatedTime(String string) {
		createdTime = string;
	}

	public void setMachineName(String string) {
		machineName = string;
	}

	public void setComponent(String string) {
		component = string;
	}

	public void setMethodName(String string) {
		methodName = string;
	}

	public void setAdditionalInfo(String string) {
		additionalInfo = string;
	}

	public void setErrorId(String string) {
		errorId = string;
	}

	public void setLogReferenceId(String string) {
		logReferenceId = string;
	}

	public void setMessage(String string) {
		message = string;
	}

	public void setResponseContext(String string) {
		responseContext = string;
	}

	public void setSeverity(String string) {
		severity = string;
	}
}
