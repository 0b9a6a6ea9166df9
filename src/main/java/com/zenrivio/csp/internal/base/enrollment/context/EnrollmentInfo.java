/*
 * Holds enrollment identity fields and writes them as one flat JSON object. The getters replace
 * unset fields with "" or an empty map, so toJson always writes all five fixed keys. The class has
 * no setter for additionalInfo, so it is always written as "". Extras are written after the fixed
 * keys, so an extra named, for example, "client_id" overwrites that field.
 */
package com.zenrivio.csp.internal.base.enrollment.context;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

class EnrollmentInfo {
    private String clientId;
    private String applicationId;
    private String sdkVersion;
    private HashMap<String, String> extras;
    private String additionalInfo;
    private String featureStatus;

    public EnrollmentInfo() {

    }

    public String getClientId() {
        return clientId==null?"":clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setExtras(HashMap<String, String> extras) {
        this.extras = extras;
    }

    public String getApplicationId() {
        return applicationId==null?"":applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public HashMap<String, String> getExtras() {
        // When extras is set, this returns the stored map itself, so changes the caller makes to
        // it show up here.
        return extras==null?new HashMap<String, String>():extras;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getAdditionalInfo() {
        return additionalInfo==null?"":additionalInfo;
    }

    public void setFeatureStatus(String featureStatus) {
        this.featureStatus = featureStatus;
    }

    public String getSdkVersion() {
        return sdkVersion==null?"":sdkVersion;
    }

    public String getFeatureStatus() {
        return featureStatus==null?"":featureStatus;
    }

    /**
     * Returns a JSONObject through the Object type. If a put fails, the keys added before the
     * failure are kept.
     */
    public Object toJson(){
        JSONObject jo = new JSONObject();
        try{
            jo.put("client_id", getClientId());
            jo.put("application_id", getApplicationId());
            jo.put("sdk_version", getSdkVersion());
            jo.put("additional_info", getAdditionalInfo());
            jo.put("CSP_Feature_Status", getFeatureStatus());
            HashMap<String, String> extraParams = getExtras();
            Set<String> paramEntry = extraParams.keySet();
            for (String param : paramEntry) {
                jo.put(param, extraParams.get(param));
            }
        }catch (Exception ex){
            // keep whatever was added before the failure
        }
        return jo;
    }
}
