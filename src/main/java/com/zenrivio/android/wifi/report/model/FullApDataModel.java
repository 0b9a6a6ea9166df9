/*
 * Builds one access point's JSON by calling toJson on each section model in a fixed order, then
 * appends each ConnectionModel to the "cnntn" array. All section models come from the Builder. The
 * connection list is set afterwards with setConnections, because the Builder has no setter for it.
 */
package com.zenrivio.android.wifi.report.model;

import com.zenrivio.android.diagnostics.Log2;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The top level data model to construct a report JSON object for AP.
 * Holds the "conf", "loc", "netInfo", "web" sections and the "cnntn" list.
 */
public class FullApDataModel{

    private AccessPointInfo apInfo;

    private LocationModel location;

    private NetworkInfoModel networkInfo;

    private WebInfoModel webInfo;

    private List<ConnectionModel> connections;

    private FullApDataModel(Builder builder) {
        apInfo = builder.apInfo;
        location = builder.location;
        networkInfo = builder.networkInfo;
        webInfo = builder.webInfo;
        connections = builder.connections;
    }

    public AccessPointInfo getApInfo() {
        return apInfo;
    }

    public void setConnections(List<ConnectionModel> connections) {
        this.connections = connections;
    }

    public LocationModel getLocation() {
        return location;
    }

    public NetworkInfoModel getNetworkInfo() {
        return networkInfo;
    }

    public WebInfoModel getWebInfo() {
        return webInfo;
    }

    /**
     * The sections are not null-checked. A null section throws inside the try, and the catch
     * returns whatever keys were already put. For example, with location null the result holds
     * only "conf", with no "netInfo", "web" or "cnntn".
     */
    public JSONObject toJson(){
        JSONObject currentJsonObject = new JSONObject();
        JSONArray connectionArray = new JSONArray();
        try {
            currentJsonObject.put("conf", apInfo.toJson());
            currentJsonObject.put("loc", location.toJson());
            currentJsonObject.put("netInfo", networkInfo.toJson());
            currentJsonObject.put("web",webInfo.toJson());
            // A null connection list still yields an empty "cnntn" array, as long as all four
            // sections succeed.
            if(connections != null){
                for(ConnectionModel model : connections){
                    connectionArray.put(model.toJson());
                }
            }
            currentJsonObject.put("cnntn", connectionArray);
        }catch(Exception e){
            Log2.debug("FullApDataModel", "Convert ");
        }
        return currentJsonObject;
    }

    public static final class Builder {
        private LocationModel location;

        private NetworkInfoModel networkInfo;

        private WebInfoModel webInfo;

        private AccessPointInfo apInfo;

        /**
         * This field is never assigned within the Builder, so build() passes null and connections
         * must come from setConnections.
         */
        private List<ConnectionModel> connections;


        public Builder setApInfo(AccessPointInfo val){
            apInfo = val;
            return this;
        }

        public Builder setLocation(LocationModel val) {
            location = val;
            return this;
        }

        public Builder setNetworkInfo(NetworkInfoModel val) {
            networkInfo = val;
            return this;
        }

        public Builder setWebInfo(WebInfoModel val) {
            webInfo = val;
            return this;
        }

        public FullApDataModel build() {
            return new FullApDataModel(this);
        }
    }

}
