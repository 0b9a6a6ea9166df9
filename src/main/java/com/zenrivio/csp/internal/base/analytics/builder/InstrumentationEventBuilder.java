/*
 * Gathers timing statistics and context strings for an instrumentation event and emits them as one
 * JSON AnalyticsEvent from build(). Setters only store values, and build() reads them all at once.
 * Every field is written as a param. Strings are left out when null or empty, and numbers are left
 * out while they still hold the -1 default.
 */
package com.zenrivio.csp.internal.base.analytics.builder;

import com.zenrivio.csp.internal.base.analytics.AnalyticsEvent;
import com.zenrivio.csp.internal.base.analytics.EventFormat;
import com.zenrivio.csp.internal.base.device.DataUtils2;
import com.zenrivio.csp.internal.base.device.DatabaseSetup;
import com.zenrivio.csp.internal.base.device.DeviceUtils;

/*
 * Builds Instrumentation csp event
 */
public class InstrumentationEventBuilder
{
    private static final String tag = InstrumentationEventBuilder.class.getSimpleName();
 
    String applicationId;
    String eventType;
    String sourceId;
    String timestamp;
    String createdTime;
    String dataCenter;
    String component;
    String methodName;
    String refreshTimeInterval;
    String additionalInfo;
    String message;
    /**
     * A value of -1 marks a metric as never set, and build() leaves it out. Any value of zero or
     * more, including 0, is written. A negative value passed to a setter is dropped the same way
     * as an unset one.
     */
    long minTime = -1;
    long maxTime = -1;
    long avgTime = -1;
    long percent50Time = -1;
    long percent80Time = -1;
    long percent95Time = -1;
    long callCount = -1;
    long averageRequestSize = -1;

    /**
     * Converts the value with String.valueOf, so a callCount of 0 is sent as "0", while -1 sends
     * nothing.
     */
    private void appendLong(String name, long value, AnalyticsEvent builder) {
        if (value >= 0) {
            builder.putParam(name, String.valueOf(value), false);
        }
    }

    /**
     * Only null and the empty string are skipped. A value made only of whitespace is still
     * written, unlike sourceid, which goes through the isNonBlank check.
     */
    private void appendString(String name, String value, AnalyticsEvent builder) {
        if (value != null && !value.isEmpty()) {
            builder.putParam(name, value, false);
        }
    }

    public String getMessage() {
        return message;
    }

    public void setAverageTime(long averageTime) {
        this.avgTime = averageTime;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * Unlike the error builder, everything here, metrics included, is stored through putParam
     * rather than as event data.
     */
    public AnalyticsEvent build() {
        AnalyticsEvent builder = new AnalyticsEvent();
        builder.setFormat(EventFormat.json);

        builder.putParam("applicationid", applicationId, false);

        // The event type written is always the literal "instru", whatever setEventType stored.
        builder.putParam("eventtype", "instru", false);
        builder.putParam("timestamp", timestamp, false);

        // sourceid is the only string param written through isNonBlank rather than appendString.
        if (DataUtils2.isNonBlank(sourceId)) {
            builder.putParam("sourceid", sourceId, false);
        }

        builder.putParam("csp_evtcr_time", createdTime,false);
        appendString("datacenter", dataCenter, builder);
        appendString("component", component, builder);
        appendString("methodname", methodName, builder);
        appendString("refreshtimerinterval", refreshTimeInterval, builder);
        appendString("message", message, builder);

        // Each metric is checked on its own, so an event can carry any subset of these keys, for
        // example only avgtime and callcount.
        appendLong("mintime", minTime, builder);
        appendLong("maxtime", maxTime, builder);
        appendLong("avgtime", avgTime, builder);
        appendLong("percent50time", percent50Time, builder);
        appendLong("percent80time", percent80Time, builder);
        appendLong("percent95time", percent95Time, builder);
        appendLong("callcount", callCount, builder);
        appendLong("averagerequestsize", averageRequestSize, builder);

        // The version and OS trailer is always appended, so this string is never null or empty and
        // additionalinfo is always sent.
        String additionalInfoWithTrailer = this.additionalInfo + " csp_version=" + DatabaseSetup.getVersionName() + "  platform=" + DeviceUtils.getOsVersion();
        appendString("additionalinfo", additionalInfoWithTrailer, builder);
        return builder;
    }

    public void setCallCount(long callCount) {
        this.callCount = callCount;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setAverageRequestSize(long averageRequestSize) {
        this.averageRequestSize = averageRequestSize;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setTimestamp(String timeStamp) {
        this.timestamp = timeStamp;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
