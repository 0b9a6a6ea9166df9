package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Collections;

/**
 * Stand-in for play-services-wearable (not served by any registry): a data item put is handed
 * as a changed item to the listener services that are created, as the data layer does on every
 * node.
 */
public class DataApi {
    public void putDataItem(GoogleApiClient client, PutDataRequest request) {
        DataItem item = new DataItem(request.getPath(), request.getDataMap());
        DataEventBuffer events = new DataEventBuffer(Collections.singletonList(new DataEvent(item)));
        for (WearableListenerService listener : WearableListenerService.live) {
            listener.onDataChanged(events);
        }
    }
}
