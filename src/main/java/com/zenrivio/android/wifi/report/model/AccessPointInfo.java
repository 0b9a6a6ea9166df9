/*
 * Describes one Wi-Fi access point as a set of scan fields. Instances are made through the nested
 * Builder and written out by toJson. parseJson refreshes an instance in place using the same short
 * keys ("encTyp", "cap", "eapMeth"), so the output of toJson can be fed back to parseJson. The
 * perm value has its own lifecycle: clearPerm marks it -1, and toJson then leaves it out.
 * getCacheKey derives a hashed identity from SSID, BSSID and encryption type, and toString returns
 * the JSON text.
 */
package com.zenrivio.android.wifi.report.model;

import com.zenrivio.android.wifi.report.utils.DataUtils;

import org.json.JSONObject;

public class AccessPointInfo {

    private String bssid;

    private String ssid;

    private int freq;

    private String chWidth;

    private String encType;

    private String capabilities;

    private String eapId;

    private int eapMethod;

    private int perm;

    private AccessPointInfo(Builder builder) {
        bssid = builder.bssid;
        ssid = builder.ssid;
        freq = builder.freq;
        chWidth = builder.chWidth;
        encType = builder.encType;
        capabilities = builder.capabilities;
        eapId = builder.eapId;
        eapMethod = builder.eapMethod;
        perm=builder.perm;
    }

    public String getBssid() {
        return bssid;
    }

    /**
     * Only keys present in the input overwrite fields; absent keys keep their current values. Bad
     * JSON or a wrong-typed value throws inside the try and is dropped. Fields read before the
     * failing key stay updated, and the rest stay unchanged.
     */
    public void parseJson(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            if(json.has("bssid")) {
                bssid = json.getString("bssid");
            }
            if(json.has("ssid")) {
                ssid = json.getString("ssid");
            }
            if(json.has("freq")) {
                freq = json.getInt("freq");
            }
            if(json.has("chWidth")) {
                chWidth = json.getString("chWidth");
            }

            if(json.has("encTyp")) {
                encType = json.getString("encTyp");
            }

            if(json.has("cap")) {
                capabilities = json.getString("cap");
            }

            if(json.has("eapMeth")) {
                eapMethod = json.getInt("eapMeth");
            }

            if(json.has("eapId")) {
                eapId = json.getString("eapId");
            }

            if(json.has("perm")) {
                perm = json.getInt("perm");
            }
        } catch(Exception ex) {
            // ignore malformed input
        }
    }

    public int getPerm(){
        return perm;
    }
    /**
     * -1 is the marker that toJson checks before writing the "perm" key.
     */
    public void clearPerm(){
        perm=-1;
    }

    public JSONObject toJson() {
        JSONObject jsObj = new JSONObject();
        DataUtils.putJsonValue(jsObj, "bssid", bssid);
        DataUtils.putJsonValue(jsObj, "ssid",ssid);
        DataUtils.putJsonValue(jsObj, "freq", freq);
        DataUtils.putJsonValue(jsObj, "chWidth", chWidth);
        DataUtils.putJsonValue(jsObj, "encTyp", encType);
        DataUtils.putJsonValue(jsObj,"cap", capabilities);
        DataUtils.putJsonValue(jsObj, "eapId", eapId);
        DataUtils.putJsonValue(jsObj,"eapMeth", eapMethod);
        // perm is written as text, so 3 becomes "3". The Builder default of 0 is written as "0",
        // because only -1 is skipped.
        if(perm != -1) {
            DataUtils.putJsonValue(jsObj, "perm", String.valueOf(perm));
        }
        return jsObj;
    }

    /**
     * The parts are joined without a separator before hashing: ssid "Home", bssid "aa:bb" and
     * encType "WPA2" give "Homeaa:bbWPA2". A null field adds the text "null".
     */
    public String getCacheKey() {
        return DataUtils.hashMd5(ssid + bssid + encType);
    }

    @Override
    public String toString() {
        return this.toJson().toString();
    }

    /**
     * Defaults are empty strings, freq 1, eapMethod -1 and perm 0, so a bare build() yields
     * non-null strings and a perm that toJson writes.
     */
    public static final class Builder {
        private String bssid = "";

        private String ssid = "";

        private int freq = 1;

        private String chWidth = "";

        private String encType = "";

        private String capabilities = "";

        private String eapId = "";

        private int eapMethod = -1;

        private int perm = 0;

        public Builder setFreq(int val) {
            // Clamps the value to at least 1: 0 or -5 becomes 1, while 2412 stays 2412.
            freq = val > 1 ? val : 1;
            return this;
        }

        public Builder setBssid(String val) {
            bssid = val;
            return this;
        }

        public AccessPointInfo build() {
            return new AccessPointInfo(this);
        }

        public Builder setPerm(int val){
            perm = val;
            return this;
        }

        public Builder setSsid(String val) {
            ssid = val;
            return this;
        }

        public Builder setEapMethod(int val) {
            eapMethod = val;
            return this;
        }

        public Builder setChWidth(String val) {
            chWidth = val;
            return this;
        }

        public Builder setEncType(String val) {
            encType = val;
            return this;
        }

        public Builder setCapabilities(String val) {
            capabilities = val;
            return this;
        }

        public Builder setEapId(String val) {
            eapId = val;
            return this;
        }
    }
}
