package com.zenrivio.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.zenrivio.android.collect.ListItemStore;

/**
 * Singleton that tracks screen on/off from the system broadcasts and tells registered listeners
 * about each change.
 */
public final class ScreenStateMonitor {
    private static volatile ScreenStateMonitor instance;
    private final ListItemStore<ScreenStateListener> listeners = new ListItemStore<ScreenStateListener>(4);
    private boolean screenOn; // guarded by this

    /**
     * The receivers are registered on the application context and never unregistered. A
     * dispatch that arrives during construction waits on this lock and then overwrites the initial
     * PowerManager value with the newer broadcast state.
     */
    private ScreenStateMonitor(Context context) {
        synchronized (this) {
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    dispatchScreenState(true);
                }
            }, new IntentFilter(Intent.ACTION_SCREEN_ON));

            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    dispatchScreenState(false);
                }
            }, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            PowerManager powerMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            screenOn = powerMgr.isScreenOn();
        }
    }

    public static ScreenStateMonitor getInstance(Context context) {
        if (instance == null) {
            synchronized (ScreenStateMonitor.class) {
                if (instance == null) {
                    instance = new ScreenStateMonitor(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * The stored state is updated under the lock before listeners are called, so addListener run
     * concurrently returns the new value. Listeners themselves are called outside the lock.
     */
    private void dispatchScreenState(boolean screenOn) {
        synchronized (this) {
            this.screenOn = screenOn;
        }

        for (ScreenStateListener listener : listeners.getItems()) {
            listener.onScreenStateChanged(screenOn);
        }
    }

    /**
     * Returns the current screen state so a new listener can initialise itself without waiting for
     * the next broadcast.
     */
    public boolean addListener(ScreenStateListener listener) {
        listeners.add(listener);
        synchronized (this) {
            return screenOn;
        }
    }

    public void removeListener(ScreenStateListener listener) {
        listeners.remove(listener);
    }

    public interface ScreenStateListener {
        void onScreenStateChanged(boolean screenOn);
    }
}
