package com.zenrivio.ap.fragments;

/**
 * A tab's fragment that follows another tab's fragment, its listener.
 */
public interface SyncedFragment {
    interface Listener {
    }

    void setListener(Listener listener);
}
