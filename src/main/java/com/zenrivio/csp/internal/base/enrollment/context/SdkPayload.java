/*
 * Two status strings written as JSON under app_status and feature_status. A field that was never
 * set is written as "", so both keys are always present.
 */
package com.zenrivio.csp.internal.base.enrollment.context;

import org.json.JSONObject;

class SdkPayload {
    private String appStatus;
    private String featureStatus;

    public SdkPayload(){

    }

    public String getAppStatus() {
        return appStatus==null?"":appStatus;
    }

    public void setAppStatus(String appStatus) {
        this.appStatus = appStatus;
    }

    public String getFeatureStatus() {
        return featureStatus==null?"":featureStatus;
    }

    public void setFeatureStatus(String featureStatus) {
        this.featureStatus = featureStatus;
    }

    public JSONObject toJson(){
        JSONObject jo = new JSONObject();
        try{
            jo.put("app_status", getAppStatus());
            jo.put("feature_status", getFeatureStatus());
        }catch(Exception ex){
            // keep whatever was added before the failure
        }
        return jo;
    }
}
