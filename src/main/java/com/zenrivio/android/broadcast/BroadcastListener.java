package com.zenrivio.android.broadcast;

/**
 * Instances implementing this interface are added as children of a {@link BroadcastManager}
 * and get notified when it is reloaded.
 */
public interface BroadcastListener {
    /**
     * Called when the containing {@link BroadcastManager} is reloaded.
     * @param broadcastManager The containing {@link BroadcastManager} instance.
     */
    void detach(BroadcastManager broadcastManager);
}
