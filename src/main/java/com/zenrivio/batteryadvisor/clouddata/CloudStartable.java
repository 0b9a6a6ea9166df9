/*
 * Starts work for a scheduled run, given the callback and alive lock.
 */
package com.zenrivio.batteryadvisor.clouddata;

import com.zenrivio.android.alivelock.AliveLock;
import com.zenrivio.schedule.ScheduleCallback;

public interface CloudStartable {
    public void start(ScheduleCallback callback, AliveLock aliveLock);
}
