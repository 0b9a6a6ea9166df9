/*
 * Describes one threat event seen during a connection and writes it as JSON. The threat payload is
 * nested as {"data": ...} under "thrtData", and "connect_id" appears only when a positive connect
 * ID was set.
 */
package com.zenrivio.android.wifi.report.model;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.report.utils.DataUtils;

import org.json.JSONObject;

public class ThreatEventModel {

    private long time;

    private String threatType;

    private long connectId = 0;

    private int userAction;

    private String threatData;

    private ThreatEventModel(Builder builder){
        time = builder.time;
        threatType = builder.threatType;
        connectId = builder.connectId;
        userAction = builder.userAction;
        threatData = builder.threatData;
    }

    /**
     * With Builder defaults, "time" and "usrActn" are both -1 and no "connect_id" key is written.
     */
    public JSONObject toJson(){
        JSONObject currentJsonObject = new JSONObject();
        JSONObject threatDataObj = new JSONObject();
        try{
            threatDataObj.put("data", DataUtils.nullToEmpty(threatData));
            currentJsonObject.put("time", time);
            currentJsonObject.put("thrtTyp", DataUtils.nullToEmpty(threatType));
            currentJsonObject.put("usrActn", userAction);
            currentJsonObject.put("thrtData", threatDataObj);
            // The default 0 and any negative ID are left out, so only IDs above 0 appear.
            if(connectId > 0) {
                currentJsonObject.put("connect_id", connectId);
            }
        } catch(Exception ex) {
            Log2.debug("ThreatEventModel", "Convert threatEventModel to JSON failed.");
        }
        return currentJsonObject;
    }

    public long getConnectId() {
        return connectId;
    }

    public long getTime() {
        return time;
    }

    public String getThreatData() {
        return threatData.toString();
    }

    public String getThreatType() {
        return threatType;
    }

    public static final class Builder{

        private long time = -1;

        private String threatType = "";

        /**
         * The Builder has no setter for this field, so userAction stays -1 for every built
         * instance.
         */
        private int userAction = -1;

        private String threatData = "";

        private long connectId = 0;

        public Builder setTime(long val) {
            time = val;
            return this;
        }

        public Builder setThreatType(String val) {
            threatType = val;
            return this;
        }

        public ThreatEventModel build() {
            return new ThreatEventModel(this);
        }

        public Builder setConnectId(long val) {
            connectId = val;
            return this;
        }

        public Builder setThreatData(String val) {
            threatData = val;
            return this;
        }
    }
}
