/*
 * Carries the three parts of one context enroll request (enrollment info, key types and apps) and
 * joins their JSON forms into one object under the keys enroll_request, key_types and apps.
 */
package com.zenrivio.csp.internal.base.enrollment.context;

import org.json.JSONObject;

import com.zenrivio.csp.internal.base.logging.LogManager;

/**
 * this contains the info for every context enroll request
 *
 */
public class ContextEnrollRequest {
	private EnrollmentInfo enrollRequest;
	private UserInfo keyTypes;
	private AppsList apps;
    
	public EnrollmentInfo getEnrollRequest() {
		// An unset field yields a new empty object that is not kept, so these getters never return
		// null, but changes made to that object are lost unless it is passed to the setter.
		return this.enrollRequest == null?
				new EnrollmentInfo() : this.enrollRequest;
	}
	
	public void setKeyTypes(UserInfo keyTypes) {
	    this.keyTypes = keyTypes;
	}
	
	public void setApps(AppsList appsList){
	    this.apps = appsList;
	}
	
	public void setEnrollRequest(EnrollmentInfo enrollRequest) {
		this.enrollRequest = enrollRequest;
	}
	
    public UserInfo getKeyTypes() {
        return this.keyTypes == null?
                new UserInfo() : this.keyTypes;
    }
		
	public AppsList getApps()
	{
		return this.apps == null?new AppsList(): this.apps;
	}
	
	/**
	 * Get the JSON string format of this instance
	 * @return JSON string represenation of this instance 
	 */
	public String toJson()
	{
		try
		{
			JSONObject jsonObj = new JSONObject();
			
			jsonObj.put("enroll_request", getEnrollRequest().toJson());
			jsonObj.put("key_types", getKeyTypes().toJson());
			jsonObj.put("apps", getApps().toJson());
			
			return jsonObj.toString();
		}catch(Exception ex)
		{
			LogManager.error("CspContextEnrollRequest", "Exception in toJSON" + ex.getMessage());
		}
		
		// Reached only when building the JSON threw; the error is logged and callers get an empty
		// string rather than partial JSON.
		return "";
	}
}
