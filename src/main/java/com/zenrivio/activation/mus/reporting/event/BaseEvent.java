/*
 * Builds the JSON body of a reporting event. Subclasses supply event_data through getEventData,
 * and toString wraps it with the application id and event type, adds category, locale and account
 * fields, and nests the result under "event".
 */
package com.zenrivio.activation.mus.reporting.event;

import android.content.Context;

import com.zenrivio.activation.mus.support.MusRequestUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseEvent {
	private String eventType;
	private String applicationId;
	protected Context context;
	
	BaseEvent(Context context, String applicationId, String eventType){
		this.applicationId = applicationId;
		this.eventType = eventType;
		this.context = context;
	}
	
	protected abstract JSONObject getEventData();
	
	@Override
	public String toString(){
		return buildEvent().toString();
	}
	
	/**
	 * Produces {"event":{"ApplicationID","EventType","event_data"}}. rootObj gets its only key
	 * last, so a JSONException at any step leaves it as {}.
	 */
	private JSONObject buildEvent(){
		JSONObject rootObj = new JSONObject();
		JSONObject eventObj = new JSONObject();
		JSONObject eventData = null;
		
		try {
			eventObj.put("ApplicationID",applicationId);
			eventObj.put("EventType", eventType);
			
			eventData = getEventData();
			
			addCommonFields(eventData);
			MusRequestUtils.addAccountInfo(context, eventData, "mcdeviceid");
			MusRequestUtils.putHandleValue(context, "aisubscriberhandle", eventData);
			eventObj.put("event_data", eventData);
			
			rootObj.put("event", eventObj);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return rootObj;
	}
	
	private void addCommonFields(JSONObject eventObj){
		try{
			eventObj.put("eventcategory", "securityevent");
			eventObj.put("locale_id", getLocaleId());
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes the first two letters of the three-letter language code, so "eng" gives "en".
	 */
	private String getLocaleId(){
		return Locale.getDefault().getISO3Language().substring(0, 2);
	}
}
