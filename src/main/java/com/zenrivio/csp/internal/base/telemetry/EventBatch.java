/*
 * Groups one origin and one metadata record with a lazily created list of raw events, forming the
 * unit that an EventSink accepts through submit.
 */
package com.zenrivio.csp.internal.base.telemetry;

import java.util.ArrayList;

public class EventBatch {
    private EventOrigin origin;
    private EventMetadata metadata;
    private ArrayList<RawEvent> events;

    public EventOrigin getOrigin() {
        return origin;
    }

    public void setMetadata(EventMetadata metadata) {
        this.metadata = metadata;
    }

    public void setOrigin(EventOrigin origin) {
        this.origin = origin;
    }

    /**
     * The list is created on the first add, so getEvents returns null until an event has been
     * added.
     */
    public void addEvent(RawEvent rawEvent) {
        if(events == null)
            events = new ArrayList<>();
        events.add(rawEvent);
    }

    public EventMetadata getMetadata() {
        return metadata;
    }

    public ArrayList<RawEvent> getEvents() {
        return events;
    }
}
