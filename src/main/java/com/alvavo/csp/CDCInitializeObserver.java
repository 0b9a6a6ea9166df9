package com.alvavo.csp;

import android.content.Context;

import java.util.Observable;

/**
 * Tells the console drawer when the CDC initialize call has completed; observers receive the
 * outcome as a Boolean.
 */
public class CDCInitializeObserver extends Observable {
    private static CDCInitializeObserver sInstance;

    private CDCInitializeObserver() {
    }

    public static synchronized CDCInitializeObserver getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CDCInitializeObserver();
        }
        return sInstance;
    }

    public void notifyInitialized(boolean success) {
        setChanged();
        notifyObservers(success);
    }
}
