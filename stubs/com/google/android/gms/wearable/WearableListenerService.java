package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for play-services-wearable (not served by any registry): the app's listener of the
 * data layer. While the system keeps it created, the stand-in data layer (DataApi, MessageApi)
 * hands it the data items put and the messages sent. onPeerConnected and onPeerDisconnected tell
 * of a peer's connection and disconnection.
 */
public abstract class WearableListenerService extends Service {
    static final List<WearableListenerService> live = new CopyOnWriteArrayList<WearableListenerService>();

    @Override
    public void onCreate() {
        super.onCreate();
        live.add(this);
    }

    @Override
    public void onDestroy() {
        live.remove(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onPeerConnected(Node peer) {
    }

    public void onPeerDisconnected(Node peer) {
    }
}
