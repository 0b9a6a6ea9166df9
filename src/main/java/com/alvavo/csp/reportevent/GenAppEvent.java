package com.alvavo.csp.reportevent;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * A generic application event: {"event":{"ApplicationID","EventType":"genappevent","timestamp",
 * "event_data":{"sender","locale_id"}}}.
 */
public class GenAppEvent {

    public String toJSONString(Context context, String appId, String sender) {
        try {
            JSONObject data = new JSONObject();
            data.put("sender", sender);
            return wrap(appId, CSPReportEventTask.EventType.genappevent.name(), data).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    static JSONObject wrap(String appId, String eventType, JSONObject data) throws JSONException {
        data.put("locale_id", Locale.getDefault().getLanguage());
        JSONObject event = new JSONObject();
        event.put("ApplicationID", appId);
        event.put("EventType", eventType);
        event.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        event.put("event_data", data);
        return new JSONObject().put("event", event);
    }
}
