package com.zenrivio.csp.internal.base;

import android.content.Context;

import com.zenrivio.csp.internal.base.device.DeviceUtils;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.base.telemetry.EventBatch;
import com.zenrivio.csp.internal.base.telemetry.EventMetadata;
import com.zenrivio.csp.internal.base.telemetry.EventOrigin;
import com.zenrivio.csp.internal.base.telemetry.EventReporter;
import com.zenrivio.csp.internal.base.telemetry.EventSink;
import com.zenrivio.csp.internal.base.telemetry.RawEvent;

import java.util.HashMap;

/**
 * Collects telemetry events for a session and submits them to the event sink
 *
 */
public class Telemetry {
    /**
     * Collects events for one unit of work and submits them as a single batch on flush. When the
     * SDK is disabled at construction, eventTracker is never created and the methods that check
     * enabled return early.
     */
    private static final String TAG = Telemetry.class.getSimpleName();

    long startTime;
    EventBatch eventTracker;
    private boolean enabled = true;

    public Telemetry(){
        // The SDK state is read once; later changes do not affect this instance.
        enabled = CspManager.isSdkEnabled();
        if(enabled == true) {

            eventTracker = new EventBatch();
            EventOrigin origin = new EventOrigin();
            eventTracker.setOrigin(origin);

            EventMetadata meta = new EventMetadata();
            eventTracker.setMetadata(meta);
            startTime = DeviceUtils.getUnixTimeSeconds();
        }
    }


    public void flush() {

        if (enabled == false) {
            return;
        }

        //Setting the event_creation date to current time.
        EventMetadata meta = eventTracker.getMetadata();
        // Timing fields are set only after addTimingValue has given the metadata a type. Example:
        // created at second 1000 and flushed at 1003, the start timestamp becomes 3 and the name
        // becomes "1003".
        if (meta != null && meta.getType() != null && !meta.getType().isEmpty()) {
            meta.setStartTimestamp(DeviceUtils.getUnixTimeSeconds() - startTime);
            meta.setName(String.valueOf(DeviceUtils.getUnixTimeSeconds()));
        }

        //While flush, if telemetry doesn't have any events, we are skipping this.
        if ((eventTracker.getEvents() != null && !eventTracker.getEvents().isEmpty()) ||
            (meta.getType() != null && !meta.getType().isEmpty())) {
            EventSink policyStore = CspManager.getPolicyStore();
            if (policyStore != null) {
                policyStore.submit(eventTracker);
            }
        }
    }


    public void dispatchEvents(Context context){

        if (enabled == false) {
            return;
        }

        if (eventTracker.getEvents() != null) {
            for (RawEvent event : eventTracker.getEvents()) {
                EventReporter telemetry = new EventReporter(context);
                telemetry.sendEvent(eventTracker.getOrigin(), event);
            }
        }
    }
	
	/**
	 * Track a simple action event name. 
	 * @param action_name Name of action
	 * 
	 */
	public void trackNamedEvent(String action_name){
        trackTypedEvent("named", action_name, new HashMap<String, String>());
    }

    /**
     * Giving the metadata a type here is what makes flush fill in the timing fields and send the
     * batch even without events.
     */
    public void addTimingValue(String action, long elapsedRealtime) {

        if (enabled == false) {
            return;
        }

        eventTracker.getMetadata().setType(action);
        eventTracker.getMetadata().setEndTimestamp(elapsedRealtime);
    }

    /**
	 * Track an error condition 
	 * @param __error_id Error ID. Can be null or any arbitrary unique value 
	 * @param __component_name Component name where error occurred
	 */
	public void trackErrorId(String __error_id, String __component_name){
		HashMap<String, String> params = new HashMap<String,String>();
		params.put("error_id", __error_id);
		trackTypedEvent("error", __component_name, params);
	}

	/**
	 * Sets the origin details reported with the events of this session
	 * @param appId Application ID
	 * @param component Component name
	 * @param module Module name
	 * @param location Location of the reporting code
	 */
	public void setEventContext(String appId, String component, String module, String location) {

        if (enabled == false) {
            return;
        }

        eventTracker.getOrigin().setAppId(appId);
        eventTracker.getOrigin().setComponent(component);
        eventTracker.getOrigin().setModule(module);
        eventTracker.getOrigin().setVersion(location);
    }
	
	/**
	 * This method lets you track any type of events and is the generic mechanism to submitting data
	 * @param eventType
	 * @param eventName
	 * @param attributesMap
	 */
	public void trackEvent(String eventType, String eventName, HashMap<String, String> attributesMap) {

        if (enabled == false) {
            return;
        }

		// A null or empty type or name drops the event silently.
		if (eventType != null && !eventType.isEmpty() &&
				eventName != null && !eventName.isEmpty()) {
			RawEvent event = new RawEvent();
			event.setType(eventType);
			event.setName(eventName);
			event.setTimestamp(String.valueOf(DeviceUtils.getUnixTimeSeconds()));

            LogManager.info(TAG, "TELEMETRY Event: Location: " + eventTracker.getOrigin().getVersion() + " type:" + eventType + " name:" + eventName + " component:" + eventTracker.getOrigin().getComponent() + " module:" + eventTracker.getOrigin().getModule());

			if (attributesMap != null) {
				// Attribute pairs are copied into the event, so later changes to the map do not
				// reach it.
				for (String key : attributesMap.keySet()) {
					event.addParameter(key, attributesMap.get(key));
				}
			}
			eventTracker.addEvent(event);
		}

	}
	
	/**
	 * Track a custom Error message
	 * @param action_name Name of action
	 * @param custom_attributes Dictionary of key-value pair providing details about error
	 */
	public void trackError(String action_name, HashMap<String, String> custom_attributes){
        trackTypedEvent("error", action_name, custom_attributes);
    }

	/**
	 * Track an action related to a success or failure
	 * @param action_name Name of action
	 * @param status true indicates success
	 * 
	 */
	public void trackBinaryEvent(String action_name, boolean status){
		HashMap<String, String> params = new HashMap<String,String>();
		// Success is sent as the string "1", failure as "0".
		if(status){
			params.put("is_success", "1");
        }else{
			params.put("is_success", "0");
        }
        trackTypedEvent("binary", action_name, params);
    }
	
	/**
	 * Flags the current session to be success or failure.
	 * 
	 */
    public void setSuccessFlag(boolean flushed) {

        if (enabled == false) {
            return;
        }

        EventMetadata meta = eventTracker.getMetadata();
        // The flag is recorded only for a session that has a timing type.
        if (meta.getType() != null && !meta.getType().isEmpty()) {
            eventTracker.getMetadata().setFlushed(flushed);
        }
    }

    public void disable() {
        // Stops all further tracking, and flush then submits nothing.
        enabled = false;
    }

    public void trackTypedEvent(final String eventType, final String eventName, final HashMap<String, String> attributesMap) {
        trackEvent(eventType, eventName, attributesMap);
    }

    public void trackLog(String action_name, HashMap<String,String> attribs){
        trackTypedEvent("log", action_name, attribs);
    }
}
