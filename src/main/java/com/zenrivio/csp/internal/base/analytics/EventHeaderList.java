/*
 * Builds a list of EventHeader filters from a JSON array string and quietly drops elements that
 * fail to parse or have no content.
 */
package com.zenrivio.csp.internal.base.analytics;

import java.util.ArrayList;

import com.zenrivio.csp.internal.base.json.JsonExtractor;
import com.zenrivio.csp.internal.base.logging.LogManager;

public class EventHeaderList {

    private static final String TAG = EventHeaderList.class.getSimpleName();
    ArrayList<EventHeader> headers;

    public EventHeaderList() {
        headers = new ArrayList<>();
    }

    public ArrayList<EventHeader> getHeaders() {
        return headers;
    }

    /**
     * Adds to the existing list. It returns true even when the array is null or every element is
     * dropped. On an exception it returns false, and headers added before it stay in the list.
     */
    public boolean load(String json) {
        JsonExtractor je = new JsonExtractor();
        try {
            ArrayList<String> elements = je.loadJsonArray(json);
            if(elements != null) {
                for (String item: elements) {
                    EventHeader header = new EventHeader();
                    if(header.load(item) && header.hasContent()) {
                        headers.add(header);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            LogManager.error(TAG, "Exception in load :"+ e.getMessage());
            return false;

        }
    }

    /**
     * True when no valid header has been loaded yet.
     */
    public boolean isEmpty() {
        return headers.isEmpty();
    }
}
