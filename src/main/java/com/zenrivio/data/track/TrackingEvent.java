/*
 * Records one tracking event. Construction stamps both wall-clock time and time since boot. The
 * top-app change it carries is never null, because a missing one is replaced by an empty
 * ValueChange. Label, source and the enabled flag are set afterwards, and toString reports the
 * top-app change, the forceSave flag and both times as JSON.
 */
package com.zenrivio.data.track;

import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.zenrivio.data.sdk.DateFormatter;

/**
 * Tracking data of a particular event
 */
@SuppressWarnings("checkstyle:VisibilityModifier")
public class TrackingEvent {
    private boolean forceSave = false;

    private String label;
    private String source;
    private long timestamp;
    /**
     * Taken from SystemClock.elapsedRealtime, which counts from boot and, unlike timestamp, is not
     * moved by wall-clock changes.
     */
    private long elapsedRealtime;
    private ValueChange topApp = null;

    private boolean enabled = true;

    public TrackingEvent() {
        timestamp = System.currentTimeMillis();
        elapsedRealtime = SystemClock.elapsedRealtime();
        topApp = new ValueChange();
    }

    public TrackingEvent(ValueChange change, boolean forceSave) {
        timestamp = System.currentTimeMillis();
        elapsedRealtime = SystemClock.elapsedRealtime();

        if (change != null) {
            topApp = change;
        } else {
            topApp = new ValueChange();
        }

        this.forceSave = forceSave;
    }

    public int getTopAppCode() {
        // Reads the new side of the change; a fresh ValueChange gives 0.
        return topApp.newCode;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public long getElapsedRealtime() {
        return elapsedRealtime;
    }

    public boolean isForceSave() {
        return forceSave;
    }

    public String getLabel() {
        return label;
    }

    public String getSource() {
        return source;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        // The Time field holds the formatted wall-clock stamp, while ElapsedRealtime stays a raw
        // millisecond count.
        String time = DateFormatter.format("yyyy-MM-dd hh:mm:ss", getTimestamp()).toString();

        JsonObject json = new JsonObject();

        json.addProperty("TopAppTrack", topApp.toString());
        json.addProperty("ForceSave", isForceSave());
        json.addProperty("Time", time);
        json.addProperty("ElapsedRealtime", getElapsedRealtime());

        return json.toString();
    }
}
