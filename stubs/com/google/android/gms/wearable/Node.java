package com.google.android.gms.wearable;

/**
 * Stand-in for play-services-wearable (not served by any registry): a connected watch.
 */
public interface Node {
    String getId();

    String getDisplayName();

    boolean isNearby();
}
