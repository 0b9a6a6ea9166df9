package com.google.android.gms.wearable;

/**
 * Stand-in for play-services-wearable (not served by any registry): a message from a node.
 */
public class MessageEvent {
    private final String path;

    MessageEvent(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
