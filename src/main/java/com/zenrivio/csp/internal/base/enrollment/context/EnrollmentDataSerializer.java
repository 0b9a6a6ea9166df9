package com.zenrivio.csp.internal.base.enrollment.context;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenrivio.csp.internal.base.json.JsonExtractor;
import com.zenrivio.csp.internal.base.logging.LogManager;

public class EnrollmentDataSerializer {
	private UserInfo userInfo;
    private HashMap<String,String> params = new HashMap<String,String>();
    
    public HashMap<String , String> getParams()
    {
    	return this.params == null?
    			new HashMap<String,String>() : this.params;
    }

    public void putParam(String key, String value)
    {
    	if(this.params!=null)
    		this.params.put(key, value);
    }
    
    public void setParams(HashMap<String , String> params)
    {
    	this.params = params;
    }
    
    /**
     * Load data from json string
     * @param data - json string data 
     * @return true if data is loaded else false
     */
    public boolean load(String data)
    {
    	JsonExtractor jsonExtractor = new JsonExtractor();
    	
    	try
    	{
    		jsonExtractor.loadJson(data, false);
    		params = jsonExtractor.getLowerCaseKeyValues();

    		userInfo = new UserInfo(); //create new instance of userinfo
    		
    		String userInfoStr = params.get("user_info"); 
    			
    		if(userInfoStr != null && !userInfoStr.isEmpty()){
    			
    			//since userInfo is not actually a hashmap, we want to remove it from the params collection. So that it is not treated as a hashmap.
    			params.remove("user_info");
            
    			//create another instance
    			JsonExtractor jsonExtractor2 = new JsonExtractor();
    			jsonExtractor2.loadJson(userInfoStr, false);
    			userInfo.setValues(jsonExtractor2.getLowerCaseKeyValues());
    		}
    	}
    	catch ( Exception e )
    	{
    		LogManager.error("CspEnrollmentDataSerializer" , "Exception in load :" + e.getMessage());
    		return false;
    	}
    	
    	return true;
    }
    
    
    public UserInfo getUserInfo()
    {
    	return this.userInfo == null?
    			new UserInfo() : this.userInfo;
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

    		if(getParams().size() > 0)
    		{
    			Iterator<String> keysItr = params.keySet().iterator();
    			
    			while(keysItr.hasNext())
    			{
    				String key = keysItr.next();
    				String value = params.get(key);
    				jsonObj.put(key, value);
    			}
    		}
    		
    		//get the userInfo object as JSONObject and use this while putting in parent JSONObject 
    		jsonObj.put("user_info", getUserInfo().toJson());
    		
    		return jsonObj.toString();
    	}
    	catch ( JSONException e)
    	{
    		LogManager.error("CspEnrollmentDataSerializer" , "Exception in toJSON " + e.getMessage());
    	}
    	
    	return "";
    	
    }

}
