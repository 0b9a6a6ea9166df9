/*
 * Wraps a map of string pairs and renders each entry as one property of a flat JSONObject.
 */
package com.zenrivio.csp.internal.base.enrollment.context;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenrivio.csp.internal.base.logging.LogManager;

public class UserInfo {
	
	private static final String LOG_TAG = UserInfo.class.getSimpleName();

    private HashMap<String,String> values;
    
    public HashMap<String , String> getValues()
    {
    	// With no map set, a new empty map is returned but not stored, so entries put into it are
    	// lost; use setValues to keep them.
    	return this.values == null ?
    			new HashMap<String , String>(): this.values;
    }
    
    
    public void setValues( HashMap<String , String> values)
    {
    	this.values = values;
    }
    
    /**
     * Get the JSON format of this instance
     * @return JSOBObject that represent an instance of this class
     */
    public JSONObject toJson()
    {
    	JSONObject jsonObj = new JSONObject();
    	
    	try
    	{
    		// Checking size through getValues stops an unset map from failing here; a size above
    		// zero means the field is set, so the loop can read it directly.
    		if(getValues().size() > 0)
    		{
    			Iterator<String> keysItr = values.keySet().iterator();
    			
    			while(keysItr.hasNext())
    			{
    				String key = keysItr.next();
    				String value = values.get(key);
    				jsonObj.put(key, value);
    			}
    		}
    	}
    	catch ( JSONException e )
    	{
    		LogManager.error( LOG_TAG , "Exception in toJSON " + e.getMessage());
    	}
		return jsonObj;
    }
}
