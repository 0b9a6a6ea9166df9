/*
 * Combines a protection payload and an SDK payload into JSON under "PP" and "sdk". An unset part
 * is replaced by a new empty instance, so both keys are always written. Each part builds its own
 * JSON through its own toJson.
 */
package com.zenrivio.csp.internal.base.enrollment.context;

import org.json.JSONObject;

class EnrollmentPayload {
    private ProtectionPayload protectionPayload;
    private SdkPayload sdkPayload;

    public EnrollmentPayload(){

    }

    public ProtectionPayload getProtectionPayload() {
        return protectionPayload==null?new ProtectionPayload():protectionPayload;
    }

    public void setProtectionPayload(ProtectionPayload protectionPayload) {
        this.protectionPayload = protectionPayload;
    }

    public void setSdkPayload(SdkPayload sdkPayload) {
        this.sdkPayload = sdkPayload;
    }

    public SdkPayload getSdkPayload() {
        return sdkPayload==null?new SdkPayload():sdkPayload;
    }

    public JSONObject toJson(){
        JSONObject jo = new JSONObject();
        try{
            jo.put("PP", getProtectionPayload().toJson());
            jo.put("sdk", getSdkPayload().toJson());
        }catch(Exception ex){
            // keep whatever was added before the failure
        }
        return jo;
    }
}
