/*
 * Holds a JSON text body, lets callers overwrite its "status" field, and reads its "ttl" field as
 * an integer refresh interval; parse errors are logged, leaving the body unchanged or yielding -1.
 */
package com.zenrivio.csp.cdc.internal.cache;

import android.content.Context;

import com.zenrivio.csp.internal.base.logging.LogManager;

import org.json.JSONObject;

public class CdcWsResponse {
	
	private String body;
	Context context;
	
	public CdcWsResponse(Context context, String body){
		this.context = context;
		this.body=body;
	}
	
	public String getBody() {
		return body;
	}
	
	public void setStatus(String status){
		try {
			// A null or empty body is left as is, so no status field gets added.
			if (body != null && !body.isEmpty()) {
				JSONObject jsonbody = new JSONObject(body);
				if(jsonbody.has("status"))
					jsonbody.remove("status");
				jsonbody.put("status", status);
				body = jsonbody.toString();
			}
		}
		catch(Exception e)
		{
			LogManager.error("CdcWsResponse", "Exception in setStatus : "+e.getMessage());
		}
	}
	public int getRefreshInterval(){
		// Stays -1 when the body is null or not JSON, lacks "ttl", or "ttl" is not an integer,
		// such as "abc".
		int refreshInterval = -1;
		try {
			JSONObject jeson = new JSONObject(body);			
			String ttl = jeson.getString("ttl");
			refreshInterval = Integer.valueOf(ttl);			
		}
		catch(Exception e)
		{
			LogManager.error("CdcWsResponse", "Exception in getRefreshInterval : "+e.getMessage());
		}
		return refreshInterval;
	}
}
