/*
 * A process-wide Observable singleton; notifyAdStateChanged calls setChanged first because
 * Observable notifies no one unless it has been marked changed.
 */
package com.zenrivio.monetization;

import java.util.Observable;

public class AdStateObservable extends Observable {

    private static AdStateObservable instance = new AdStateObservable();

    public static AdStateObservable getInstance() {
        return instance;
    }

    public void notifyAdStateChanged() {
        setChanged();
        notifyObservers();
    }
}
