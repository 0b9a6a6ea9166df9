/*
 * Holds one service discovery result: app id, ttl, profile status, device identifiers, the list of
 * ServiceInfo entries and the routing headers. load fills the app id, ttl, profile status and URLs
 * from server or stored JSON through JsonExtractor. toJson writes the object back out, including
 * the device ids and a stale/fresh marker, and that text is what the store saves. The ttl and
 * stale fields are also set from outside: the client treats ttl as an absolute expiry in Unix
 * seconds and sets stale by comparing it with the clock.
 */
package com.zenrivio.csp.internal.base.request;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.zenrivio.csp.internal.base.json.JsonExtractor;
import com.zenrivio.csp.internal.base.logging.LogManager;

public class SdResponse {
    private String applicationId;
    private String ttl;
    private String profileStatus;
    private String deviceId;
    private String hwid;
    private String swid;

    private HashMap<String, String> extraParams = new HashMap<String, String>();
    private HashMap<String, String> metadata = new HashMap<String, String>();
    private ArrayList<ServiceInfo> urls = new ArrayList<ServiceInfo>();
    /**
     * Filled by the store from the routing_params column. The client compares it with the
     * request's routing params to decide whether the stored record still applies.
     */
    private HashMap<String, String> headers = new HashMap<String, String>();

    private String etag;
    /**
     * Not read from the parsed JSON. It starts as false and is set by the client once the ttl has
     * passed.
     */
    private boolean stale = false;

    private final static String TAG = SdResponse.class.getSimpleName();

    /**
     * The string getters return "" in place of null, so toJson and the client's comparisons get
     * empty strings instead of null.
     */
    public String getApplicationId() {
        return (applicationId == null) ? "" : applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setUrls(ArrayList<ServiceInfo> urls) {
        this.urls = urls;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Setter method for field: Stale
     */
    public void setStale(boolean stale) {
        this.stale = stale;
    }

    public String getTtl() {
        return (ttl == null) ? "" : ttl;
    }

    public void setTtl(String ttl) {
        this.ttl = ttl;
    }

    public String getProfileStatus() {
        return (profileStatus == null) ? "" : profileStatus;
    }

    public void setProfileStatus(String profileStatus) {
        this.profileStatus = profileStatus;
    }

    public String getDeviceId() {
        return (deviceId == null) ? "" : deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getHwid() {
        return (hwid == null) ? "" : hwid;
    }

    public void setHwid(String hwid) {
        this.hwid = hwid;
    }

    public String getSwid() {
        return (swid == null) ? "" : swid;
    }

    public void setSwid(String swid) {
        this.swid = swid;
    }

    /**
     * A null list is replaced by a new empty list on each call, so anything added to that returned
     * list is not kept.
     */
    public ArrayList<ServiceInfo> getUrls() {
        return (urls == null) ? new ArrayList<ServiceInfo>() : urls;
    }

    /**
     * Setter method for field: Etag
     */
    public void setEtag(String etag) {
        this.etag = etag;
    }

    /**
     * Unlike the other getters, this returns the field as is, which may be null after
     * setHeaders(null).
     */
    public HashMap<String, String> getHeaders() {
        return headers;
    }

    /**
     * Returns false only when reading the top-level fields fails. A missing or malformed urls
     * value is logged by the inner catch, and load still returns true with no entries added.
     * Parsed entries are appended to the existing list rather than replacing it.
     */
    public boolean load(String json) {
        boolean retVal = true;
        JsonExtractor reader = createReader();
        try {
            reader.loadJson(json, true);
            applicationId = reader.extractString("application_id", true, false, false);
            ttl = reader.extractString("ttl", true, false, false);
            profileStatus = reader.extractString("profile_status", true, false, false);

            String jsonUrls = reader.extractString("urls", false, false, false);

            try {
                JSONArray urlArray = parseUrlArray(jsonUrls);
                for (int i = 0; i < urlArray.length(); i++) {
                    JSONObject arrayElement = urlArray.getJSONObject(i);
                    ServiceInfo serviceInfo = createUrl();
                    serviceInfo.load(arrayElement.toString());
                    urls.add(serviceInfo);
                }
            } catch (Exception e) {
                LogManager.error(TAG, "Exception in parsing URL in load :" +
                        e.getMessage());
            }

        } catch (Exception ex) {
            retVal = false;
            LogManager.error(TAG, "Exception in load :" + ex.getMessage());
        }

        return retVal;
    }

    public JSONArray parseUrlArray(String jsonUrls) {
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(jsonUrls);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    public boolean isStale() {
        return stale;
    }

    /**
     * Getter method for field: Etag
     */
    public String getEtag() {
        return etag;
    }

    /**
     * Wraps the single object in a JSON array and pretty-prints it with an indent of three spaces.
     * Any exception yields "" instead. data_Status records the stale flag as "stale" or "fresh".
     */
    public String toJson() {
        String json = "";
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject reader = createJsonObject();
            reader.put("application_id", getApplicationId());
            reader.put("ttl", getTtl());
            reader.put("profile_status", getProfileStatus());
            reader.put("hwid", getHwid());
            reader.put("swid", getSwid());
            reader.put("deviceid", getDeviceId());

            JSONArray array = new JSONArray();
            for (ServiceInfo serverInfo : getUrls()) {
                array.put(serverInfo.toJson());
            }

            reader.put("urls", array);
            if (stale)
                reader.put("data_Status", "stale");
            else
                reader.put("data_Status", "fresh");

            jsonArray.put(reader);

            json = jsonArray.toString(3);
        } catch (Exception ex) {
            json = "";
        }
        return json;
    }


    public JsonExtractor createReader() {
        return new JsonExtractor();
    }

    public ServiceInfo createUrl() {
        return new ServiceInfo();
    }

    public JSONObject createJsonObject() {
        return new JSONObject();
    }
}
