package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for play-services-wearable (not served by any registry). With no watch there is no
 * data layer to put the item into; it is dropped.
 */
public class DataApi {
    public void putDataItem(GoogleApiClient client, PutDataRequest request) {
    }
}
