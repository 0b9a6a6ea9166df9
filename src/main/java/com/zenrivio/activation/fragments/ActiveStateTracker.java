/*
 * Keeps one process-wide active flag that a periodic task flips, and tells observers of each
 * change through a handler post. Start forces the flag to false and stop forces it to true. Each
 * tick inverts it, and every real change retunes the task's delay. A separate volatile flag
 * records whether a show request is pending.
 */
package com.zenrivio.activation.fragments;

import com.zenrivio.utils.PeriodicTask;

import java.util.Observable;
import java.util.Observer;

public class ActiveStateTracker extends PeriodicTask {
    private static ActiveStateTracker instance = new ActiveStateTracker();

    private volatile boolean active = false;

    public StateObservable stateObservable = new StateObservable();

    private ActiveStateTracker() {
    }

    /**
     * Observable.setChanged is protected; this subclass makes it public so the enclosing tracker
     * can mark a change before notifying.
     */
    public class StateObservable extends Observable {
        @Override
        public void setChanged() {
            super.setChanged();
        }
    }

    public static ActiveStateTracker getInstance() {
        return instance;
    }

    public synchronized boolean isActive() {
        return active;
    }

    /**
     * Returns true only when the value really changed. The change mark is set under the lock, but
     * observers run later on the handler's thread with the captured value, even if the field has
     * changed again by then.
     */
    private boolean setActive(final boolean active) {
        synchronized (this) {
            if (this.active != active) {

                this.active = active;

                stateObservable.setChanged();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stateObservable.notifyObservers(Boolean.valueOf(active));
                    }
                });

                return true;
            }

            return false;
        }
    }

    /**
     * The delay is retuned only when setActive reported a change: becoming active sets 10000 ms,
     * becoming inactive sets 5000 ms.
     */
    private void scheduleTask(TaskRunnable task, boolean attenuate) {
        boolean isActive = setActive(attenuate);
        if (isActive) {
            // refine the task delay
            if (isActive()) {
                // slow down
                task.setDelay(10000L);
            } else {
                // speed up
                task.setDelay(5000L);
            }
        }
    }

    public void addObserver(Observer observer) {
        stateObservable.addObserver(observer);
    }

    public void removeObserver(Observer observer) {
        stateObservable.deleteObserver(observer);
    }

    @Override
    protected void onTick(TaskRunnable task) {
        // Passing the inverse of the current state makes every tick a change, so the flag
        // alternates and observers hear each flip.
        scheduleTask(task, !isActive());
    }

    @Override
    protected void onStart(TaskRunnable task) {
        scheduleTask(task, false);
    }

    @Override
    protected void onStop(TaskRunnable task) {
        scheduleTask(task, true);
    }

    /**
     * A banner asked to be shown; the request stays pending until it is cancelled.
     */
    private volatile boolean showRequested = false;

    public void requestShow() {
        showRequested = true;
    }

    public void cancelRequest() {
        showRequested = false;
    }

    public boolean isRequestPending() {
        return showRequested;
    }
}
