package com.google.android.gms.wearable;

/**
 * Stand-in for play-services-wearable (not served by any registry): a connected watch; a() is
 * its id, under the name the code calls.
 */
public interface Node {
    String a();

    /** Its display name, under the name the code calls. */
    String b();

    boolean isNearby();
}
