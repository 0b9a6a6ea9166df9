/*
 * Abstract base for monitors that subclasses start and stop. It keeps a listener list guarded by
 * synchronizing on the list itself, and notifyListeners hands every listener this monitor's fixed
 * status type, while the current value is exposed separately by getStatus.
 */
package com.zenrivio.floatingwindow;

import android.content.Context;

import java.util.ArrayList;

public abstract class StatusMonitor {
    protected ArrayList<StatusListener> listeners = new ArrayList<StatusListener>();
    protected int statusType;

    public StatusMonitor(Context context, int statusType) {
        this.statusType = statusType;
    }

    public static interface StatusListener {
        void onStatusChanged(int status);
    }

    /**
     * Null and already registered listeners are ignored, so a listener is called at most once per
     * notification.
     */
    public void addListener(StatusListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }
    }

    public void removeListener(StatusListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }

    protected void notifyListeners() {
        ArrayList<StatusListener> tmpList;

        synchronized (listeners) {
            // Listeners are called on a copy taken under the lock, so a callback may add or remove
            // listeners without disturbing the loop, and the lock is not held while callbacks run.
            tmpList = new ArrayList<StatusListener>(listeners);
        }

        for (StatusListener l : tmpList) {
            l.onStatusChanged(statusType);
        }
    }

    protected void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    public abstract void start();

    public abstract void stop();

    public abstract StatusManager.Status getStatus();
}
