/*
 * Holds a page info string, a URL and a certificate string. toJson writes info at the top level
 * and nests url and cert under "auth". parseJson reads the same layout back into an existing
 * instance.
 */
package com.zenrivio.android.wifi.report.model;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.report.utils.DataUtils;

import org.json.JSONObject;

public class WebInfoModel {

    private String info;

    private String cert;

    private String url;

    private WebInfoModel(Builder builder) {
        info = builder.info;
        cert = builder.cert;
        url = builder.url;
    }

    /**
     * The output shape is {"info":...,"auth":{"url":...,"cert":...}}, and each value first passes
     * through DataUtils.nullToEmpty.
     */
    public JSONObject toJson() {
        JSONObject currentJsonObject = new JSONObject();
        JSONObject authJsonObject = new JSONObject();
        try {
            currentJsonObject.put("info", DataUtils.nullToEmpty(info));
            authJsonObject.put("url", DataUtils.nullToEmpty(url));
            authJsonObject.put("cert", DataUtils.nullToEmpty(cert));
            currentJsonObject.put("auth", authJsonObject);
        } catch (Exception e) {
            Log2.debug("WebInfoModel", "Covert WebInfo Model to Json object failed.");
        }

        return currentJsonObject;
    }

    public void parseJson(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            if (json.has("info")) {
                info = json.getString("info");
            }
            // "auth" must be an object. If it is not, getJSONObject throws: info has already been
            // updated, while url and cert stay unchanged.
            if (json.has("auth")) {
                JSONObject authJson = json.getJSONObject("auth");
                if (authJson.has("url")) {
                    url = authJson.getString("url");
                }
                if (authJson.has("cert")) {
                    cert = authJson.getString("cert");
                }
            }
        } catch (Exception e) {
            Log2.debug("WebInfoModel", "load JSON String:" + jsonString + " to WebInfoModel failed");
        }
    }

    public static final class Builder {
        private String info = "";

        private String url = "";

        private String cert = "";

        public Builder setInfo(String val) {
            info = val;
            return this;
        }

        public WebInfoModel build() {
            return new WebInfoModel(this);
        }

        public Builder setCert(String val) {
            cert = val;
            return this;
        }

        public Builder setUrl(String val) {
            url = val;
            return this;
        }
    }
}
