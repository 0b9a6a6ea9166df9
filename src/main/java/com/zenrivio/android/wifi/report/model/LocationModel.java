/*
 * Holds where an access point was seen: cell-network identifiers (cell ID, MCC, MNC), coordinates
 * with accuracy, and country, city and state. toJson writes each field under a short key, and
 * parseJson reads the same keys back, so a toJson string can be reloaded into an existing
 * instance. Instances come from the Builder, whose defaults are empty strings and 0.0.
 */
package com.zenrivio.android.wifi.report.model;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.report.utils.DataUtils;

import org.json.JSONObject;

public class LocationModel {

    private String cellId;

    private String mcc;

    private String mnc;

    /**
     * Unlike the other fields, longitude, latitude and accuracy have package access, so other
     * classes in this package can read or change them directly.
     */
    double longitude;

    double latitude;

    double accuracy;

    private String country;

    private String city;

    private String state;

    private LocationModel(Builder builder) {
        cellId = builder.cellId;
        mcc = builder.mcc;
        mnc = builder.mnc;
        longitude = builder.longitude;
        latitude = builder.latitude;
        accuracy = builder.accuracy;
        country  = builder.country;
        city  = builder.city;
        state = builder.state;
    }

    /**
     * "long", "lat" and "acc" are written from doubles, so a model built without coordinates
     * writes 0.0 for each.
     */
    public JSONObject toJson(){
        JSONObject currentJsonObject = new JSONObject();
        DataUtils.putJsonValue(currentJsonObject, "cellID", cellId);
        DataUtils.putJsonValue(currentJsonObject, "mcc", mcc);
        DataUtils.putJsonValue(currentJsonObject, "mnc", mnc);
        DataUtils.putJsonValue(currentJsonObject, "long", longitude);
        DataUtils.putJsonValue(currentJsonObject, "lat", latitude);
        DataUtils.putJsonValue(currentJsonObject, "acc", accuracy);
        DataUtils.putJsonValue(currentJsonObject, "ctry", country);
        DataUtils.putJsonValue(currentJsonObject, "city",city);
        DataUtils.putJsonValue(currentJsonObject, "state", state);

        return currentJsonObject;
    }

    /**
     * Only keys present in the input overwrite fields. A wrong-typed value stops parsing at that
     * key: fields read earlier keep their new values, and later ones keep their old values. The
     * failure is logged together with the whole input string.
     */
    public void parseJson(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            if(json.has("cellID")) {
                cellId = json.getString("cellID");
            }

            if(json.has("mcc")) {
                mcc = json.getString("mcc");
            }
            if(json.has("mnc")) {
                mnc = json.getString("mnc");
            }
            // Reading "long": 13.4 sets longitude to 13.4.
            if(json.has("long")) {
                longitude = json.getDouble("long");
            }
            if(json.has("lat")) {
                latitude = json.getDouble("lat");
            }
            if(json.has("acc")) {
                accuracy = json.getDouble("acc");
            }
            if(json.has("ctry")) {
                country = json.getString("ctry");
            }
            if(json.has("city")) {
                city = json.getString("city");
            }
            if(json.has("state")) {
                state = json.getString("state");
            }
        } catch(Exception e) {
            Log2.debug("LocationModel", "Load json string " + jsonString + " failed.");
        }
    }

    public static final class Builder{

        private String cellId = "";

        private String mcc = "";

        private String mnc = "";

        private double longitude = 0.0;

        private double latitude = 0.0;

        private double accuracy = 0.0;

        private String country = "";

        private String city = "";

        private String state = "";

        public Builder setLongitude(double val) {
            longitude = val;
            return this;
        }

        public Builder setCellId(String val) {
            cellId = val;
            return this;
        }

        public LocationModel build() {
            return new LocationModel(this);
        }

        public Builder setLatitude(double val) {
            latitude = val;
            return this;
        }

        public Builder setMcc(String val) {
            mcc = val;
            return this;
        }

        public Builder setAccuracy(double val) {
            accuracy = val;
            return this;
        }

        public Builder setMnc(String val){
            mnc = val;
            return this;
        }

        public Builder setCountry(String val){
            country = val;
            return this;
        }

        public Builder setCity(String val){
            city = val;
            return this;
        }

        public Builder setState(String val){
            state = val;
            return this;
        }
    }
}
