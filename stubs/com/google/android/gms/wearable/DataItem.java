package com.google.android.gms.wearable;

/**
 * Stand-in for play-services-wearable (not served by any registry): a data item at a path.
 */
public class DataItem {
    final String path;
    final DataMap dataMap;

    DataItem(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }
}
