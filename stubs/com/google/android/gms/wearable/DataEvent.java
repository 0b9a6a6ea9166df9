package com.google.android.gms.wearable;

/**
 * Stand-in for play-services-wearable (not served by any registry): a data item that changed.
 */
public class DataEvent {
    private final DataItem item;

    DataEvent(DataItem item) {
        this.item = item;
    }

    public DataItem getDataItem() {
        return item;
    }
}
