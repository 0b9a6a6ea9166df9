/*
 * Converts telemetry objects into analytics events and hands them to the processor returned by
 * CspManager.getAnalyticsSink. sendEvent validates an origin and a raw event, then fills an
 * ErrorEventBuilder from them. sendAggregate validates a TelemetryEvent and emits up to two
 * instrumentation events, one for the total counter and one for the success counter. Both return
 * false without sending when validation fails or no processor is available, and the validators log
 * the first missing field they meet.
 */
package com.zenrivio.csp.internal.base.telemetry;

import android.content.Context;

import com.zenrivio.csp.internal.base.CspManager;
import com.zenrivio.csp.internal.base.analytics.AnalyticsProcessor;
import com.zenrivio.csp.internal.base.analytics.builder.ErrorEventBuilder;
import com.zenrivio.csp.internal.base.analytics.builder.InstrumentationEventBuilder;
import com.zenrivio.csp.internal.base.device.DataUtils2;
import com.zenrivio.csp.internal.base.device.DeviceUtils;
import com.zenrivio.csp.internal.base.logging.LogManager;

public class EventReporter {
    private static final String TAG = EventReporter.class.getSimpleName();

    private Context context;

    public EventReporter(Context context) {
        this.context = context;
    }

    /**
     * Maps raw event types to analytics event types: binary, named and timed all become
     * genappevent, and any unlisted value yields an empty string. A null type would throw in the
     * switch, which sendEvent avoids by validating the type first.
     */
    private String toEventType(String type) {
        String eventType = "";
        switch (type) {
            case "error":
                eventType = "exception";
                break;
            case "log":
                eventType = "log";
                break;
            case "warning":
                eventType = "warning";
                break;
            case "binary":
                eventType = "genappevent";
                break;
            case "named":
                eventType = "genappevent";
                break;
            case "timed":
                eventType = "genappevent";
                break;
        }
        return eventType;
    }

    public boolean sendAggregate(TelemetryEvent aggregate) {
        if(!isValidAggregate(aggregate)) {
            LogManager.error(TAG,"Invalid aggregated event ");
            return false;
        }
        AnalyticsProcessor analyticsSink = CspManager.getAnalyticsSink();
        if(analyticsSink == null) return false;
        InstrumentationEventBuilder eventBuilder = new InstrumentationEventBuilder();
        eventBuilder.setTimestamp(aggregate.getCreationTimeStamp());
        eventBuilder.setEventType("instru");
        eventBuilder.setCreatedTime(DeviceUtils.getUnixTimeString());
        eventBuilder.setApplicationId("YOUR_CSP_APP_ID");
        eventBuilder.setSourceId(aggregate.getOrigin().getAppId());


        // Component is module and component joined by a dot, so module core and component net give
        // core.net; the origin version goes into the method name field.
        eventBuilder.setComponent(aggregate.getOrigin().getModule()+"."+aggregate.getOrigin().getComponent());
        // Message for the total event, so type timed and name login give total.timed.login.
        eventBuilder.setMessage("total." + aggregate.getEventType() + "." + aggregate.getEventName());
        eventBuilder.setMethodName(aggregate.getOrigin().getVersion());
        eventBuilder.setAdditionalInfo(aggregate.getLastActiveEvent());

        // -1 marks an absent average; a present average is cast to long, so 12.7 becomes 12.
        eventBuilder.setAverageRequestSize(-1L);
        TelemetryEvent.AverageCounter sizeCounter = aggregate.getAvgCounter("sizeinBytes");
        if (sizeCounter != null) {
            eventBuilder.setAverageRequestSize((long) sizeCounter.getAverage());
        }
        eventBuilder.setAverageTime(-1L);
        TelemetryEvent.AverageCounter timeCounter = aggregate.getAvgCounter("timetakenms");
        if (timeCounter != null) {
            eventBuilder.setAverageTime((long) timeCounter.getAverage());
        }

        // tosend holds only the result of the most recent process call, so when both events are
        // sent the success event's result is returned.
        boolean tosend = false;
        Long total = 0L;
        eventBuilder.setCallCount(-1L);
        Long countVal = aggregate.getNumericCounter("total");
        if(countVal != null) {
            total  = countVal;
            eventBuilder.setCallCount(total);
            // A zero or negative total sends nothing at this step.
            if(total>0) {
                tosend = analyticsSink.process(eventBuilder.build());
            }
        }

        Long success = 0L;
        eventBuilder.setCallCount(-1L);
        countVal = aggregate.getNumericCounter("success");
        if(countVal != null) {
            success  = countVal;
            // The prefix goes onto the current message, turning total.timed.login into
            // success.total.timed.login; the builder is reused, so every other field matches the
            // total event.
            eventBuilder.setMessage("success."+eventBuilder.getMessage());
            eventBuilder.setCallCount(success);
            if(success>0) {
                tosend = analyticsSink.process(eventBuilder.build());
            }
        }
        return tosend;
    }

    /**
     * Checks for a null origin, then app id, component and module in that order; version may be
     * null or empty.
     */
    public boolean isValidOrigin(EventOrigin eventOrigin) {
    	boolean sendstatus = false;
        if(eventOrigin == null) {
            LogManager.error(TAG,"origin is null");
        } else if(eventOrigin.getAppId() == null || eventOrigin.getAppId().isEmpty()) {
            LogManager.error(TAG,"appid empty");
        } else if (eventOrigin.getComponent() == null || eventOrigin.getComponent().isEmpty()) {
            LogManager.error(TAG,"component empty");
        } else if (eventOrigin.getModule() == null || eventOrigin.getModule().isEmpty()) {
            LogManager.error(TAG,"module empty");
        } else {
            sendstatus = true;
        }
        return sendstatus;
    }

    public boolean sendEvent(EventOrigin eventOrigin, RawEvent eventObj) {
    	boolean sendstatus = false;
        if(!(isValidOrigin(eventOrigin))) {
            LogManager.error(TAG,"Invalid Origin for event");
        } else if (!(isValidRawEvent(eventObj))) {
            LogManager.error(TAG,"Invalid raw event");
        } else {
            ErrorEventBuilder errorEventBuilder = new ErrorEventBuilder();
            errorEventBuilder.setTimestamp(eventObj.getTimestamp());
            errorEventBuilder.setEventType(toEventType(eventObj.getType()));
            errorEventBuilder.setCreatedTime(DeviceUtils.getUnixTimeString());
            errorEventBuilder.setApplicationId("YOUR_CSP_APP_ID");
            errorEventBuilder.setSourceId(eventOrigin.getAppId());
            errorEventBuilder.setComponent(eventOrigin.getModule()+"."+eventOrigin.getComponent());
            errorEventBuilder.setMessage(eventObj.getType()+"."+eventObj.getName());
            errorEventBuilder.setMethodName(eventOrigin.getVersion());
            // error_id is copied into its own field when present, and the whole parameter map,
            // error_id included, is also serialized as JSON into additional info when non-empty.
            String errid = eventObj.getParameter("error_id");
            if(errid != null) {
                errorEventBuilder.setErrorId(errid);
            }

            if(eventObj.getParameters() != null && eventObj.getParameters().size()>0) {
                errorEventBuilder.setAdditionalInfo(DataUtils2.mapToJson(eventObj.getParameters()));
            }

            // The processor is looked up only after validation, so a missing processor returns
            // false without any log.
            AnalyticsProcessor analyticsSink = CspManager.getAnalyticsSink();
            if(analyticsSink != null) {
                sendstatus = analyticsSink.process(errorEventBuilder.build());
            }
        }
        return sendstatus;
    }

    /**
     * Requires a non-empty name, timestamp and type, checked in that order; parameters are
     * optional.
     */
    public boolean isValidRawEvent(RawEvent eventObj) {
        boolean status =false;
        if(eventObj == null) {
            LogManager.error(TAG,"raw event is null");
        } else if(eventObj.getName() == null || eventObj.getName().isEmpty()) {
            LogManager.error(TAG,"event name empty");
        } else if (eventObj.getTimestamp() == null || eventObj.getTimestamp().isEmpty()) {
            LogManager.error(TAG,"timestamp empty");
        } else if (eventObj.getType() == null || eventObj.getType().isEmpty()) {
            LogManager.error(TAG,"event type empty");
        }  else {
            status = true;
        }
       return status;
    }

    /**
     * Beyond the origin rules, requires a non-empty creation timestamp, event name and bucket id;
     * the bucket id is checked here but not placed into the sent events.
     */
    public boolean isValidAggregate(TelemetryEvent aggregateEvent) {
        boolean status =false;
        if(aggregateEvent == null) {
            LogManager.error(TAG,"aggregateEvent is null ");
        } else if(!(isValidOrigin(aggregateEvent.getOrigin()))) {
            LogManager.error(TAG,"origin invalid");
        } else if(aggregateEvent.getCreationTimeStamp() == null || aggregateEvent.getCreationTimeStamp().isEmpty()) {
            LogManager.error(TAG,"creationtimestamp empty");
        } else if (aggregateEvent.getEventName() == null || aggregateEvent.getEventName().isEmpty()) {
            LogManager.error(TAG,"name empty");
        } else if (aggregateEvent.getBucketId() == null || aggregateEvent.getBucketId().isEmpty()) {
            LogManager.error(TAG,"bucketid empty");
        } else {
            status = true;
        }
        return status;
    }
}
