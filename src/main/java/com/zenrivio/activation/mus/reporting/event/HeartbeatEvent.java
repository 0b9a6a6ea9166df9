/*
 * Heartbeat event whose event_data holds only "heartbeat":"true" before BaseEvent adds its common
 * and account fields; the flag is the string "true", not a JSON boolean.
 */
package com.zenrivio.activation.mus.reporting.event;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartbeatEvent extends BaseEvent {
	public HeartbeatEvent(Context context,String applicationId, String eventType) {
		super(context, applicationId, eventType);
	}
	
	@Override 
	protected JSONObject getEventData(){
		JSONObject eventData = new JSONObject();
		
		try{
			eventData.put("heartbeat", "true");
		} catch(JSONException e){
			e.printStackTrace();
		}
		
		return eventData;
	}
}
