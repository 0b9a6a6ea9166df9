package com.zenrivio.csp.internal.base.enrollment.context;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

/**
 * Unset keyTypes or extras give a new UserInfo and no extra keys. key_types is written first, so
 * an extra named key_types overwrites it.
 */
class ProtectionPayload {
    private UserInfo keyTypes;
    private HashMap<String, String> extras;

    public ProtectionPayload(){

    }

    public UserInfo getKeyTypes() {
        return keyTypes==null?new UserInfo():keyTypes;
    }

    public void setKeyTypes(UserInfo keyTypes) {
        this.keyTypes = keyTypes;
    }

    public void setExtras(HashMap<String, String> extras) {
        this.extras = extras;
    }

    public HashMap<String, String> getExtras() {
        return extras==null?new HashMap<String, String>():extras;
    }

    public JSONObject toJson(){
        JSONObject jo = new JSONObject();
        try{
            jo.put("key_types", getKeyTypes().toJson());
            HashMap<String, String> extraParams = getExtras();
            Set<String> keys = extraParams.keySet();
            for(String key : keys){
                jo.put(key, extraParams.get(key));
            }
        }catch(Exception ex){
            // keep whatever was added before the failure
        }
        return jo;
    }
}
