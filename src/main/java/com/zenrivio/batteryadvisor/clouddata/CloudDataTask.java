/*
 * Bridges a scheduled run to a cloud client: start saves the schedule callback and alive lock,
 * registers itself as the client's listener and starts the client, and onComplete later completes
 * the callback and releases the lock. setEnabled passes on/off changes to the scheduler, which
 * sets or deletes the alarm.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;

import com.zenrivio.android.alivelock.AliveLock;
import com.zenrivio.schedule.ScheduleCallback;

public class CloudDataTask implements CloudClient.Listener, CloudStartable {
    private ScheduleCallback schedule;
    private AliveLock aliveLock;

    protected CloudScheduler scheduler;
    protected CloudClient trigger;
    protected boolean enabled = false;
    protected Context context;

    public CloudDataTask(CloudScheduler scheduler, CloudClient trigger) {
        this.scheduler = scheduler;
        this.trigger = trigger;
    }

    @Override
    public void onComplete() {
        // Both null checks let a completion that arrives before any start pass without error.
        if (schedule != null) {
            schedule.complete();
        }
        if (aliveLock != null) {
            aliveLock.release(context);
        }
    }

    @Override
    public void start(ScheduleCallback callback, AliveLock aliveLock) {
        this.schedule = callback;
        this.aliveLock = aliveLock;
        synchronized (this) {
            trigger.setListener(this);
            trigger.start();
        }
    }

    public void setEnabled(boolean enabled) {
        synchronized (this) {
            // Only a real change reaches the scheduler, so repeated calls with the same value do
            // nothing.
            if (this.enabled != enabled) {
                scheduler.setActive(enabled);
                this.enabled = enabled;
            }
        }
    }
    
    public void refresh() {
        // Restarts the client without replacing the listener, callback or lock, so a completion
        // reuses whatever the last start saved.
        trigger.start();
    }

}
