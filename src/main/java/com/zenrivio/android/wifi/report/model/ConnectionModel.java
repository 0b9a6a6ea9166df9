/*
 * Records one app connection (package, version, start time and stay time) together with its list
 * of threat events. It writes this as a JSON object whose "thrts" array holds each
 * ThreatEventModel's own JSON. Instances come from the Builder, and threats are attached
 * afterwards with setThreats, because the Builder offers no setter for them.
 */
package com.zenrivio.android.wifi.report.model;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.report.utils.DataUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectionModel {

    private String pkgName;

    private String pkgVersion;

    private long time;

    private long stayTime;

    private String appName;

    private long endTime;

    /**
     * The constructor replaces this initializer with builder.threats, which is never assigned in
     * the Builder, so the list stays null until setThreats is called.
     */
    private List<ThreatEventModel> threats = new ArrayList<>();

    private ConnectionModel(Builder builder) {
        pkgName = builder.pkgName;
        pkgVersion = builder.pkgVersion;
        time = builder.time;
        stayTime = builder.stayTime;
        threats = builder.threats;
        appName = builder.appName;
        endTime = builder.endTime;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setThreats(List<ThreatEventModel> threatEventModels) {
        this.threats = threatEventModels;
    }

    public String getPkgVersion() {
        return pkgVersion;
    }

    public String getAppName() {
        return appName;
    }

    public long getTime() {
        return time;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Only "pkg", "pkgVer", "tme", "stayTme" and "thrts" are written. appName and endTime are
     * reachable through getters but are not serialized.
     */
    public JSONObject toJson(){
        JSONObject currentJsonObject = new JSONObject();
        JSONArray threatArray = new JSONArray();
        DataUtils.putJsonValue(currentJsonObject, "pkg", pkgName);
        DataUtils.putJsonValue(currentJsonObject, "pkgVer", pkgVersion);
        DataUtils.putJsonValue(currentJsonObject, "tme", time);
        DataUtils.putJsonValue(currentJsonObject, "stayTme", stayTime);

        try {
            // A null list still yields an empty array, giving for example "thrts":[].
            if(threats != null) {
                for(ThreatEventModel eventModel : threats) {
                    threatArray.put(eventModel.toJson());
                }
            }
            currentJsonObject.put("thrts", threatArray);
        } catch(Exception e) {
            Log2.debug("ConnectionModel", "Put threats list to Connection schema failed.");
        }
        return currentJsonObject;
    }

    public static final class Builder {

        private String pkgName;

        private String pkgVersion;

        private long time;

        private long stayTime;

        private List<ThreatEventModel> threats;

        private String appName;

        private long endTime;

        public Builder setEndTime(long val){
            endTime = val;
            return this;
        }

        public Builder setPkgName(String val) {
            pkgName = val;
            return this;
        }

        public ConnectionModel build() {
            return new ConnectionModel(this);
        }

        public Builder setTime(long val) {
            time = val;
            return this;
        }

        public Builder setPkgVersion(String val) {
            pkgVersion = val;
            return this;
        }

        public Builder setStayTime(long val) {
            stayTime = val;
            return this;
        }

        public Builder setAppName(String val){
            appName = val;
            return this;
        }
    }
}
