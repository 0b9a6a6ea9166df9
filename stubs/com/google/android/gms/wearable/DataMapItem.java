package com.google.android.gms.wearable;

/**
 * Stand-in for play-services-wearable (not served by any registry): a data item read as a map.
 */
public class DataMapItem {
    private final DataItem item;

    private DataMapItem(DataItem item) {
        this.item = item;
    }

    public static DataMapItem fromDataItem(DataItem item) {
        return new DataMapItem(item);
    }

    public DataMap getDataMap() {
        return item.dataMap;
    }
}
