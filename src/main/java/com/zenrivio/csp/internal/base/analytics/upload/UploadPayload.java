/*
 * Holds header values and a list of analytics events, and serialises them into a JSON object with
 * a "header" object and an "event_list" array. Setters and addEvent fill the fields in any order
 * before toJson is called. toJson reads them without changing them.
 */
package com.zenrivio.csp.internal.base.analytics.upload;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.zenrivio.csp.internal.base.analytics.AnalyticsEvent;

class UploadPayload {

	private String clientId;
	private String collectionLogSize;	
	private String policyId;	
	private String timestamp;	
	private String deviceType;	
	private String eventLogSize;	
	private String deviceOs;	
	private String appId;	
	private String affId;	
	private String culture;	
	private String hwId;	
	private String swId;	
	private String cspEvtuplTime;	
	private String initiator;
	private ArrayList<AnalyticsEvent> events;	
	

	/**
	 * toJson creates both the outer object and the header object through this method.
	 */
	public JSONObject newJsonObject(){
		return new JSONObject();
	}
	
	/**
	 * With org.json, putting a null value removes the key, so header fields never set are left out
	 * of the header object rather than written as null.
	 */
	public JSONObject toJson(){
		//{"header":{"clientid":"","collection_log_size":"","policy_id":"","timestamp":"","device_type":"","event_log_size":"","device_os":"","app_id":"","affid":"","culture":"","hw_id":"","sw_id":"","csp_evtupl_time":"","initiator":""},"event_list":[{"csp_evt":""}]}

		JSONObject payload = null;
		try {
			payload = newJsonObject();
			
			JSONObject header = newJsonObject();
			header.put("clientid", clientId);	
			header.put("collection_log_size", collectionLogSize);	
			header.put("policy_id", policyId);	
			header.put("timestamp", timestamp);	
			header.put("device_type", deviceType);	
			header.put("event_log_size", eventLogSize);	
			header.put("device_os", deviceOs);	
			header.put("app_id", appId);	
			header.put("affid", affId);	
			header.put("culture", culture);	
			header.put("hw_id", hwId);	
			header.put("sw_id", swId);	
			header.put("csp_evtupl_time", cspEvtuplTime);	
			header.put("initiator", initiator);	
			
			payload.put("header", header);	
			
			// Each event adds the object returned by its own toJson(false), in list order. An
			// empty or null list gives an empty array.
			JSONArray event_array = new JSONArray();
			if(events != null){
				for(AnalyticsEvent event : events){
					event_array.put(event.toJson(false));
				}
			}
			payload.put("event_list", event_array);	
			
		} catch (JSONException e){
			// A JSONException discards the partly built object, so callers get either a complete
			// payload or null.
			payload = null;
		}

		return payload;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setCollectionLogSize(String collectionLogSize) {
		this.collectionLogSize = collectionLogSize;
	}

	public void setPolicyId(String policyId) {
		this.policyId = policyId;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setEventLogSize(String eventLogSize) {
		this.eventLogSize = eventLogSize;
	}

	public void setDeviceOs(String deviceOs) {
		this.deviceOs = deviceOs;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAffId(String affId) {
		this.affId = affId;
	}

	public void setCulture(String culture) {
		this.culture = culture;
	}

	public void setHwId(String hwId) {
		this.hwId = hwId;
	}

	public void setSwId(String swId) {
		this.swId = swId;
	}

	public void setCspEvtuplTime(String cspEvtuplTime) {
		this.cspEvtuplTime = cspEvtuplTime;
	}

	public void setInitiator(String initiator) {
		this.initiator = initiator;
	}

	/**
	 * Keeps the given list itself, so later addEvent calls add to that same list.
	 */
	public void setEvents(ArrayList<AnalyticsEvent> events) {
		this.events = events;
	}
	
	/**
	 * Creates the list on first use and ignores null events.
	 */
	public void addEvent(AnalyticsEvent event) {
		if(this.events == null){
			this.events = new ArrayList<AnalyticsEvent>();
		}
		
		if(event != null){
			events.add(event);
		}
	}
	
}
