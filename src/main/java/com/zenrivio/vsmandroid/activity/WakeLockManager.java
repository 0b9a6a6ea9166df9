/*
 * Holds at most one partial wake lock at a time, guarded by a single monitor that both acquire and
 * release take. acquire creates and time-acquires a lock only when none is held. release lets it
 * go and drops the reference so that the next acquire builds a new one, and finalize releases it
 * as a last resort.
 */
package com.zenrivio.vsmandroid.activity;

import android.content.Context;
import android.os.PowerManager;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableWakeLock;

public class WakeLockManager {

    private Object lockMonitor = new Object();
    private TraceableWakeLock wakeLock = null;

    public WakeLockManager() {
    }

    public void release() {
        synchronized (lockMonitor) {
            try {
                // A lock that exists but is no longer held is not released again; only a debug
                // line is logged.
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                    Log2.debug("PowerManagerEx", "PowerManager.WakeLock.release()");
                } else {
                    Log2.debug("PowerManagerEx", "PowerManager.WakeLock.release() already");
                }
            } catch (Exception e) {
            }

            // Cleared even if release threw, so a later acquire always starts from a new lock.
            wakeLock = null;
        }
    }

    public void acquire(Context context, long timeout) {
        synchronized (lockMonitor) {
            try {
                if (context != null) {
                    // While a lock object exists, a second acquire does nothing, and its timeout
                    // is not applied.
                    if (wakeLock == null) {
                        wakeLock = new TraceableWakeLock(context, PowerManager.PARTIAL_WAKE_LOCK, "VSM", "PowerManagerEx");
                        if (wakeLock != null) {
                            wakeLock.acquireTimed(timeout);
                            Log2.debug("PowerManagerEx", "PowerManager.WakeLock.acquire()");
                        }
                    }
                }
            } catch (Exception e) {
                // On any failure the reference is dropped, so release afterwards only logs.
                wakeLock = null;
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Frees a lock still held when this manager is collected.
        release();
        super.finalize();
    }
}
