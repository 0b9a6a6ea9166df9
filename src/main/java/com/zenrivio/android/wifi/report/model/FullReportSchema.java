/*
 * Assembles the top-level report. It writes one device section under "dev" and an "aPs" array
 * holding each FullApDataModel's JSON; both keys are present whenever no exception occurs.
 */
package com.zenrivio.android.wifi.report.model;

import com.zenrivio.android.diagnostics.Log2;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FullReportSchema {

    private DeviceDataModel device;

    private List<FullApDataModel> accessPoints;

    private FullReportSchema(Builder builder){
        accessPoints = builder.accessPoints;
        device = builder.device;
    }

    public JSONObject toJson(){
        JSONObject currentJsonObject= new JSONObject();
        JSONArray apArray = new JSONArray();
        try{
            // A null device yields an empty object, for example {"dev":{},"aPs":[]}, so readers
            // can still rely on the key.
            if(device != null) {
                currentJsonObject.put("dev", device.toJson());
            } else {
                currentJsonObject.put("dev", new JSONObject());
            }

            // A null list gives an empty "aPs" array.
            if(accessPoints != null) {
                for (FullApDataModel apModel : accessPoints) {
                    apArray.put(apModel.toJson());
                }
            }
            currentJsonObject.put("aPs", apArray);
        }catch (Exception e) {
            Log2.debug("FullReportSchema", "Covert ReportModel to JSON object failed.");
        }
        return currentJsonObject;
    }

    public static final class Builder{
        private DeviceDataModel device;

        private List<FullApDataModel> accessPoints;


        public Builder setDevice(DeviceDataModel val) {
            device = val;
            return this;
        }

        public Builder setAccessPoints(List<FullApDataModel> val) {
            accessPoints = val;
            return this;
        }

        public FullReportSchema build() {
            return new FullReportSchema(this);
        }
    }
}
