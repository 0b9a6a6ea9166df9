/*
 * Models one analytics event as two string maps, the top-level params and the nested event data,
 * or as raw text for the raw format, together with its own set of enabled pipes. Loading parses
 * JSON through JsonExtractor into params, moves any "event_data" entry into eventData, and
 * lowercases applicationid, eventtype and sourceid so their getters return lowercase. toJson
 * reverses this, nesting eventData under "event_data" inside an "event" object. getSize measures
 * raw text for raw events and otherwise uses DataUtils2 totals of both maps.
 */
package com.zenrivio.csp.internal.base.analytics;

import java.util.ArrayList;
import java.util.HashMap;

import com.zenrivio.csp.internal.base.device.DataUtils2;
import com.zenrivio.csp.internal.base.json.JsonExtractor;
import com.zenrivio.csp.internal.base.logging.LogManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEvent {

    private static final String TAG = AnalyticsEvent.class.getSimpleName();
    boolean isJson;
    EventFormat format;
    /**
     * params and eventData stay null until loaded, set or first written by a put method.
     */
    HashMap<String, String> params;
    HashMap<String, String> eventData;
    HashMap<AnalyticsPipe, Boolean> pipes;
    String rawData;
    String component;
    public AnalyticsEvent() {
        this(EventFormat.unknown, false);
    }
    public AnalyticsEvent(EventFormat format, boolean isJson) {
        this.format = format;
        this.isJson = isJson;
        this.pipes = new HashMap<AnalyticsPipe, Boolean>();
    }
    /**
     * Every parse and build in this class goes through these two factories, so a subclass can
     * replace them.
     */
    public JsonExtractor newJsonStore() {
        return new JsonExtractor();
    }

    public JSONObject newJsonObject() {
        return new JSONObject();
    }

    /**
     * With isFalse true, only the strings of the "event" object are read. With false, all strings
     * of the document are read. On an exception it logs and returns false, and params keeps any
     * value already assigned.
     */
    private boolean loadFromJson(String eventJson, boolean isFalse) {
        JsonExtractor je = newJsonStore();
        try {
            je.loadJson(eventJson, false);
            if(isFalse) {
                params = je.getTrimmedStringMap("event",true, true);
            } else {
                params = je.getAllStringsNormalized(true);
            }

            // get all other strings with direct key, but put in separate container
            String eventDataJson = params.remove("event_data");
            if(eventDataJson != null) {
                je.loadJson(eventDataJson, false);
                eventData = je.getAllStringsNormalized(false);
            }
            return true;
        } catch (Exception e) {
            LogManager.error(TAG, "Exception in loadFromJson :"+ e.getMessage());
        }
        return false;
    }
    public EventFormat getFormat() {
        return format;
    }

    /**
     * For params {eventtype:"x"} and eventData {component:"c"}, makeRoot true gives
     * {"event":{"event_data":{"component":"c"},"eventtype":"x"}} and false gives only the inner
     * object. Params are written after event_data, so a param with that key would win. On
     * JSONException it returns whatever was built so far.
     */
    public JSONObject toJson(boolean makeRoot) {
        JSONObject resObj = newJsonObject();

        try {
            JSONObject eventObj = newJsonObject();
            if(eventData != null) {
                JSONObject eventDataObj = newJsonObject();
                for(String key : eventData.keySet()) {
                    eventDataObj.put(key, eventData.get(key));
                }
                eventObj.put("event_data", eventDataObj);
            }
            if(params != null) {
                for(String key : params.keySet()) {
                    eventObj.put(key, params.get(key));
                }
            }
            resObj.put("event", eventObj);
            if(!makeRoot) {
                resObj = resObj.getJSONObject("event");
            }
        } catch (JSONException e) {
            LogManager.error(TAG, "Exception in toJSON "+ e.getMessage());
        }
        return resObj;
    }

    /**
     * Only true is ever stored. A pipe that is absent counts as disabled.
     */
    public void enablePipe(AnalyticsPipe pipeName) {
        pipes.put(pipeName, true);
    }
    public void setFormat(EventFormat format) {
        this.format = format;
    }

    public void setRawData(String data) {
        rawData = data;
    }

    /**
     * Null or empty keys are ignored. With checkAbsence set, an existing value is kept. The map is
     * created on first use.
     */
    public void putParam(String key, String value, boolean checkAbsence) {
        if(key == null || key.isEmpty()) {
            return;
        }
        if(checkAbsence && hasParam(key)) {
            return;
        }
        if(params == null) {
            params = new HashMap<>();
        }
        params.put(key, value);
    }

    public void setParams(HashMap<String, String> data) {
        params = data;
    }

    /**
     * Here key is the JSON text, parsed with checkStructure true, meaning only the "event" object
     * is read. The result is true only when parsing succeeds and value is non-blank.
     */
    public boolean loadAndSetRaw(String key, String value) {

        if(loadAndNormalize(key, true)) {
            rawData = value;
            return DataUtils2.isNonBlank(rawData);
        }
        return false;
    }
    /**
     * Only the three listed keys are lowercased. Other values keep their case.
     */
    public boolean loadAndNormalize(String json, boolean checkStructure) {

        if(!loadFromJson(json, checkStructure)) {
            return false;
        }
        ArrayList<String> keysToLower = new ArrayList<>();
        keysToLower.add("applicationid");
        keysToLower.add("eventtype");
        keysToLower.add("sourceid");

        for(String key : keysToLower) {
            if(params.containsKey(key)) {
                String temp = params.get(key);
                if(temp != null) {
                    params.put(key, temp.toLowerCase());
                }
            }
        }
        return true;
    }
    public String toJsonString(boolean makeRoot) {
        return toJson(makeRoot).toString();
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public void setComponent(String data) {
        component = data;
    }

    public void putEventData(String key, String value, boolean checkAbsence) {
        if(key == null || key.isEmpty()) {
            return;
        }
        if(checkAbsence && hasEventData(key)) {
            return;
        }
        if(eventData == null) {
            eventData = new HashMap<>();
        }
        eventData.put(key, value);
    }

    public void setEventData(HashMap<String, String> data) {
        eventData = data;
    }

    public boolean isPipeEnabled(AnalyticsPipe pipeName) {
        if(pipes.containsKey(pipeName)) {
            return pipes.get(pipeName);
        }
        return false;
    }

    public String getParam(String key) {
        if(params != null && params.containsKey(key)) {
            return params.get(key);
        }
        return null;
    }

    public HashMap<String, String> getEventData() {
        return eventData;
    }

    public String getRawData() {
        return rawData;
    }

    public boolean hasParam(String key) {
        return (params != null && params.containsKey(key));
    }

    public String getComponent() {
        return component;
    }
    public String getEventDataValue(String key) {
        if(eventData != null && eventData.containsKey(key)) {
            return eventData.get(key);
        }
        return null;
    }

    public boolean isJsonFormat() {
        return isJson;
    }

    public boolean hasEventData(String key) {
        return eventData != null && eventData.containsKey(key);
    }

    /**
     * A raw event with null rawData has size 0.
     */
    public long getSize() {
        if(format == EventFormat.raw) {
            long size = 0;
            if(rawData != null) {
                size = rawData.length();
            }
            return size;
        }
        return DataUtils2.getTotalLength(params) + DataUtils2.getTotalLength(eventData);
    }

    public String getApplicationId() {
        return getParam("applicationid");
    }

    public String getEventType() {
        return getParam("eventtype");
    }

    public String getSourceId() {
        return getParam("sourceid");
    }

    public String getTimestamp() {
        return getParam("timestamp");
    }

    /**
     * params is checked first. eventData is a fallback only for the json format, and empty values
     * count as missing. For example, with no component param, json format and event data component
     * "UI", the result is "ui"; with raw format it is null.
     */
    public String getComponentName() {
        String res = getParam("component");
        if(res == null || res.isEmpty()) {
            if(format == EventFormat.json) {
                res = getEventDataValue("component");
                if(res == null || res.isEmpty()) {
                    return null;
                }
                return res.toLowerCase();
            }
        } else {
            return res.toLowerCase();
        }
        return null;
    }
}
