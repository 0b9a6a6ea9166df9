package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for play-services-wearable (not served by any registry): a message sent to a node
 * reaches the listener services that are created, as the paired watch's messages do.
 */
public class MessageApi {
    public void sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        MessageEvent event = new MessageEvent(path);
        for (WearableListenerService listener : WearableListenerService.live) {
            listener.onMessageReceived(event);
        }
    }
}
