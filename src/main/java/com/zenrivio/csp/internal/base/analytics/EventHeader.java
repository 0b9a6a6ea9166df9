/*
 * Parses one filter entry from JSON into an id, the string maps under "header" and "data", and the
 * boolean under "isand", then reports whether the entry has usable content. EventHeaderList keeps
 * an entry only when load and hasContent both succeed.
 */
package com.zenrivio.csp.internal.base.analytics;

import java.util.HashMap;

import com.zenrivio.csp.internal.base.device.DataUtils2;
import com.zenrivio.csp.internal.base.json.JsonExtractor;
import com.zenrivio.csp.internal.base.logging.LogManager;

public class EventHeader {

    private static final String TAG = EventHeader.class.getSimpleName();
    String id;
    HashMap<String, String> header;
    HashMap<String, String> data;
    boolean isAndroid;

    /**
     * The maps start empty rather than null, so hasContent works before load.
     */
    public EventHeader() {
        this.header = new HashMap<String, String>();
        this.data = new HashMap<String, String>();
        isAndroid = false;
    }

    public String getId() {
        return id;
    }

    /**
     * Any exception returns false, and fields assigned before the failure keep their new values.
     */
    public boolean load(String json) {
        JsonExtractor je = new JsonExtractor();

        try {
            je.loadJson(json, false);
            id = je.extractString("id", true, false, false);
            header = je.getStringMap("header", false);
            data = je.getStringMap("data", false);
            isAndroid = je.getBoolean("isand", false, false);
            return true;
        } catch (Exception e) {
            LogManager.error(TAG, "Exception in load :"+ e.getMessage());
            return false;
        }
    }

    public HashMap<String, String> getHeader() {
        return header;
    }

    public HashMap<String, String> getData() {
        return data;
    }

    public boolean isAndroid() {
        return isAndroid;
    }

    /**
     * True needs at least one non-empty map, and DataUtils2.hasEmptyValue must report no empty
     * value in either map.
     */
    public boolean hasContent() {
        if((header == null || header.isEmpty()) && (data == null || data.isEmpty())) {
            return false;
        }
        return !(DataUtils2.hasEmptyValue(header) || DataUtils2.hasEmptyValue(data));
    }
}
