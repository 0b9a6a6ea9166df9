/*
 * Names the three event formats. raw changes how AnalyticsEvent measures size, and json enables
 * its component fallback.
 */
package com.zenrivio.csp.internal.base.analytics;

public enum EventFormat {
    unknown("unknown"),
    json("json"),
    raw("raw");

    String eventFormatName;

    EventFormat(String name){
        eventFormatName = name;
    }

    public String getName() {
        return eventFormatName;
    }
}
