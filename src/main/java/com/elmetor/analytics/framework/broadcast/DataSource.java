package com.elmetor.analytics.framework.broadcast;

import java.util.Map;

/**
 * Broadcaster treats a null or empty map as nothing to send.
 */
public interface DataSource {
    /**
     * Key-value pairs for data describing an event.
     * @return data for event
     */
    Map<String, String> getData();
}
