/*
 * Holds device and app identity fields and writes them as a two-level JSON object: device fields
 * sit at the top and app fields in a nested "app" object. Values come only from the Builder, whose
 * setter names differ from the JSON keys they feed, so the mapping is noted on those setters. The
 * class has no parsing and no getters; toJson is its only output.
 */
package com.zenrivio.android.wifi.report.model;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.report.utils.DataUtils;

import org.json.JSONObject;

public class DeviceDataModel {
    private String deviceId;
    private String macAddress;
    private int deviceType;
    private String model;
    private String manufacturer;
    private int osType;
    private String osVersion;
    private String appName;
    private String appVersion;
    private int affiliation;
    private String pkgId;

    private DeviceDataModel(Builder builder){
        deviceId = builder.deviceId;
        macAddress = builder.macAddress;
        deviceType = builder.deviceType;
        model = builder.model;
        manufacturer = builder.manufacturer;
        osType = builder.osType;
        osVersion = builder.osVersion;
        appVersion = builder.appVersion;
        appName = builder.appName;
        affiliation = builder.affiliation;
        pkgId = builder.pkgId;
    }

    /**
     * appObj is filled first and attached last. A failure while attaching it keeps the seven
     * device keys but leaves no "app" key.
     */
    public JSONObject toJson(){
        JSONObject currentObj = new JSONObject();
        JSONObject appObj = new JSONObject();

        DataUtils.putJsonValue(currentObj, "dId", deviceId);
        DataUtils.putJsonValue(currentObj, "dMacAddr", macAddress);
        DataUtils.putJsonValue(currentObj, "dTyp", deviceType);
        DataUtils.putJsonValue(currentObj, "mdl", model);
        DataUtils.putJsonValue(currentObj, "mnf", manufacturer);
        DataUtils.putJsonValue(currentObj, "oTyp",osType);
        DataUtils.putJsonValue(currentObj, "oVer", osVersion);
        DataUtils.putJsonValue(appObj, "aVer", appVersion);
        DataUtils.putJsonValue(appObj, "aNme", appName);
        DataUtils.putJsonValue(appObj, "aff", affiliation);
        DataUtils.putJsonValue(appObj, "pkgId", pkgId);

        try {
            currentObj.put("app", appObj);
        } catch (Exception e) {
            Log2.debug("DeviceDataModel", "Put app section to device schema failed.");
        }

        return currentObj;
    }

    /**
     * Defaults are empty strings, deviceType 1, osType 1 and affiliation 0, so a bare build()
     * leaves every string field non-null.
     */
    public static final class Builder{
        private String deviceId = "";
        private String macAddress = "";
        private int deviceType = 1;
        private String model = "";
        private String manufacturer = "";
        private int osType = 1;
        private String osVersion = "";
        private String appName = "";
        private String appVersion = "";
        private int affiliation = 0;
        private String pkgId = "";

        public Builder setDeviceType(int val){
            deviceType = val;
            return this;
        }

        public Builder setDeviceId(String val){
            deviceId = val;
            return this;
        }

        public DeviceDataModel build(){
            return new DeviceDataModel(this);
        }

        public Builder setOsType(int val){
            osType= val;
            return this;
        }

        /**
         * The value is stored in macAddress and written as "dMacAddr".
         */
        public Builder setMacHash(String val){
            macAddress = val;
            return this;
        }

        /**
         * The value feeds affiliation, written as "aff" inside "app".
         */
        public Builder setAffId(int val){
            affiliation = val;
            return this;
        }

        public Builder setModel(String val){
            model = val;
            return this;
        }

        public Builder setManufacturer(String val){
            manufacturer = val;
            return this;
        }

        public Builder setOsVersion(String val){
            osVersion = val;
            return this;
        }

        /**
         * The value feeds appName, written as "aNme" inside "app", not as "pkgId".
         */
        public Builder setPackageName(String val){
            appName = val;
            return this;
        }

        /**
         * The value feeds appVersion, written as "aVer" inside "app".
         */
        public Builder setPackageVersion(String val){
            appVersion=val;
            return this;
        }

        /**
         * The value feeds pkgId, written as "pkgId" inside "app".
         */
        public Builder setPackageId(String val){
            pkgId = val;
            return this;
        }
    }
}
