package com.alvavo.csp.reportevent;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A log or exception event, in the format of {@link GenAppEvent}, whose event_data holds the
 * taxonomy, severity, label and additional info (and, for exceptions, the category and message).
 */
public class LoggingEvent {

    public String toJSONString(Context context, String appId, String taxonomy, String severity,
                               String eventType, String label, String additionalInfo) {
        return build(appId, eventType, data(taxonomy, severity, label, additionalInfo));
    }

    public String toJSONString(Context context, String appId, String taxonomy, String severity,
                               String category, String eventType, String label, String additionalInfo,
                               String message) {
        JSONObject data = data(taxonomy, severity, label, additionalInfo);
        try {
            data.put("category", category);
            data.put("message", message);
        } catch (JSONException e) {
            return "";
        }
        return build(appId, eventType, data);
    }

    private static JSONObject data(String taxonomy, String severity, String label, String additionalInfo) {
        JSONObject data = new JSONObject();
        try {
            data.put("taxonomy", taxonomy);
            data.put("severity", severity);
            data.put("label", label);
            data.put("additional_info", additionalInfo);
        } catch (JSONException e) {
            // left partly filled
        }
        return data;
    }

    private static String build(String appId, String eventType, JSONObject data) {
        try {
            return GenAppEvent.wrap(appId, eventType, data).toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
