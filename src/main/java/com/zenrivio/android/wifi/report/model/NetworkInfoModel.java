/*
 * Carries a network's gateway address, gateway MAC and DNS server list. toJson and parseJson share
 * the keys "gAddr", "gMacAddr" and "dns". getGatewayUrl turns the stored gateway address into an
 * http URL.
 */
package com.zenrivio.android.wifi.report.model;

import android.text.TextUtils;

import com.zenrivio.android.diagnostics.Log2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkInfoModel {

    private String gatewayAddr;

    private String gatewayMac;

    private List<String> dnsServers;

    private NetworkInfoModel(Builder builder) {
        gatewayAddr = builder.gatewayAddr;
        gatewayMac = builder.gatewayMac;
        dnsServers = builder.dnsServers;
    }

    /**
     * This method calls JSONObject.put directly. In org.json a null value removes the key instead
     * of writing it, so a null gateway address or MAC leaves that key out.
     */
    public JSONObject toJson(){
        JSONObject currentJsonObject = new JSONObject();
        try {
            currentJsonObject.put("gAddr", gatewayAddr);
            currentJsonObject.put("gMacAddr", gatewayMac);
            currentJsonObject.put("dns", new JSONArray(dnsServers));
        } catch(Exception e) {
            // Ignore exception
        }
        return currentJsonObject;
    }

    public void parseJson(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            if(json.has("gAddr")) {
                gatewayAddr = json.getString("gAddr");
            }
            if(json.has("gMacAddr")) {
                gatewayMac = json.getString("gMacAddr");
            }
            // When "dns" is present the list is replaced rather than merged. The new list is
            // assigned before it is filled, so a failure partway through the array leaves a partly
            // filled list.
            if(json.has("dns")) {
                JSONArray dnsJson = json.getJSONArray("dns");

                dnsServers = new ArrayList<String>();
                for (int i = 0; i < dnsJson.length(); i++) {
                    dnsServers.add(dnsJson.getString(i));
                }
            }
        } catch(Exception ex) {
            Log2.debug("NetworkInfoModel", "load NetworkInfo JSON string failed." + jsonString);
        }
    }

    public String getGatewayUrl() {
        if(gatewayAddr == null || TextUtils.isEmpty(gatewayAddr)) {
            return null;
        }
        return "http://" + gatewayAddr;
    }

    public static final class Builder{

        private String gatewayAddr = "";

        private String gatewayMac = "";

        /**
         * The default is an empty list, which toJson writes as "dns":[].
         */
        private List<String> dnsServers = new ArrayList<String> ();

        public Builder setGatewayAddr(String val) {
            gatewayAddr = val;
            return this;
        }

        public Builder setDnsServers(List<String> val) {
            dnsServers = val;
            return this;
        }

        public NetworkInfoModel build() {
            return new NetworkInfoModel(this);
        }

        public Builder setGatewayMac(String val) {
            gatewayMac = val;
            return this;
        }
    }
}
