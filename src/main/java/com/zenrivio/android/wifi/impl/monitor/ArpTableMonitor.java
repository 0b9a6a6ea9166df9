/*
 * Drives ArpDetector as an app-wide singleton that polls the ARP table in the background.
 * delayStart moves the state from Idle to Starting and posts runCheck to a handler 30 seconds
 * later. runCheck moves the state to Running only if it is still Starting, sets 90 fast checks and
 * hands an ArpCheckRunnable to the executor. stop cancels the pending post, returns the state to
 * Idle, resets the detector's baseline and wakes a waiting task. state, remainingFastChecks and
 * checkInterval are shared with the check task under stateLock, and checkId lets a newer task
 * replace an older one.
 */
package com.zenrivio.android.wifi.impl.monitor;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.config.WifiSettings;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ArpTableMonitor keeps checking the ARP table. When the gateway MAC address
 * changes, it notifies the detection listener.
 */

public class ArpTableMonitor extends ArpDetector {
    /**
     * getInstance creates the instance lazily and is synchronized on the class, so concurrent
     * first calls still create only one monitor.
     */
    private static ArpTableMonitor instance = null;

    /**
     * This base class is inner, not static, so every task is bound to a monitor; each task keeps
     * the checkId it was started with.
     */
    abstract class CheckTask implements Runnable {
        protected int checkId = 0;

        public CheckTask(int checkId) {
            this.checkId = checkId;
        }
    }

    /**
     * The state moves Idle, then Starting (delayStart), then Running (runCheck), then back to Idle
     * (stop, a detection, or scanning turned off). Reads and writes go through stateLock.
     */
    MonitorState state = MonitorState.Idle;
    Object stateLock = new Object();
    /**
     * Counts down the remaining one-second waits; runCheck sets it to 90 and the check task
     * decrements it.
     */
    int remainingFastChecks = 0;

    private Handler handler = null;
    private Object handlerLock = new Object();
    /**
     * A single Runnable instance is reused so that removeCallbacks can cancel an earlier post of
     * it.
     */
    private Runnable scheduledCheck = new Runnable() {
        @Override
        public void run() {
            runCheck();
        }
    };
    private AtomicBoolean realTimeEnabled = new AtomicBoolean(false);

    // check task id, prevent the effect of overlapped running check task.
    int checkId = 0;

    private ThreadPoolExecutor executor = TaskExecutor.createThreadPool(1, "ArpTableMonitor");

    /**
     * The field initializer runs after super(context) has returned, so context is already set when
     * the interval is read.
     */
    final long intervalSeconds = WifiSettings.getInstance(context).getArpInterval();

    public static synchronized ArpTableMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new ArpTableMonitor(context);
        }

        return instance;
    }

    private ArpTableMonitor(Context context) {
        super(context);
    }

    private void scheduleCheck() {
        synchronized (handlerLock) {
            if (handler != null) {
                handler.removeCallbacks(scheduledCheck);
            }

            handler = TaskExecutor.getHandler();
            // Any pending post is removed first, so repeated delayStart calls push the check 30
            // seconds past the last call rather than queueing several runs.
            handler.postDelayed(scheduledCheck, 30000);
        }
    }

    private void runCheck() {
        Log2.debug("ArpTableMonitor", "start");
        // The early returns leave the state unchanged; if it is Starting it stays Starting until a
        // later delayStart posts another run or stop clears it.
        if (!isRealTimeEnabled()) {
            Log2.debug("ArpTableMonitor", "real time scan disabled");
            return;
        } else if (!hasPermission()) {
            Log2.debug("ArpTableMonitor", "permission denied");
            return;
        } else if (!isWifiConnected()) {
            Log2.debug("ArpTableMonitor", "Wifi disconnected!");
            return;
        }

        synchronized (stateLock) {
            // Only a Starting state proceeds, so a run posted while a loop is already Running, or
            // after stop, does nothing.
            if (state != MonitorState.Starting) {
                if (Log2.isLoggable("ArpTableMonitor", Log.DEBUG)) {
                    Log2.debug("ArpTableMonitor", "Current state is " + state + "! By pass request! ");
                }

                return;
            }

            // The state changes and the fast-check count are set inside one lock hold, so a check
            // task never sees Running with a stale count.
            state = MonitorState.Running;

            // number of checks done at one second interval
            remainingFastChecks = 90;
        }

        loopCheckArpTable();
    }

    public void setRealTimeEnabled(boolean enabled) {
        realTimeEnabled.set(enabled);

        // if disabled, terminate current task
        if (enabled == false) {
            synchronized (stateLock) {
                // sends this signal to any waiting tasks
                stateLock.notifyAll();
            }
        }
    }

    /**
     * An existing Running or Starting state is kept as is; only the delayed post is renewed.
     */
    public void delayStart() {
        Log2.debug("ArpTableMonitor", "delay start");

        synchronized (stateLock) {
            if (state == MonitorState.Idle) {
                state = MonitorState.Starting;
            }
        }

        scheduleCheck();
    }

    public void stop() {
        synchronized (handlerLock) {
            if (handler != null) {
                handler.removeCallbacks(scheduledCheck);
                // if waiting for scheduled detection,
                // it is stopped at this point.
            }

            handler = null;

        }

        synchronized (stateLock) {
            // Idle is left untouched; otherwise the baseline is cleared, so the next session
            // compares against a freshly taken MAC instead of one from before the stop.
            if (state == MonitorState.Starting || state == MonitorState.Running) {
                state = MonitorState.Idle;

                // stopped forcefully while detection pending or running
                Log2.debug("ArpTableMonitor", "stop");

                reset();

                // wake up running task, then exit the loop.
                stateLock.notifyAll();
            }
        }
    }

    public boolean isRunning() {
        synchronized (stateLock) {
            return state == MonitorState.Running;
        }
    }

    public boolean isRealTimeEnabled() {
        return realTimeEnabled.get();
    }

    public void loopCheckArpTable() {
        Log2.debug("ArpTableMonitor", "loopingCheckArpTable");
        if (isWifiConnected()) {
            // The id wraps back to 0 after 999, for example 999 becomes 0. A running task exits
            // once the id no longer matches its own.
            checkId = (checkId + 1) % 1000;
            executor.execute(new ArpCheckRunnable(this, checkId));
        } else {
            // If Wi-Fi is already down, no task starts and the state is returned to Idle through
            // stop.
            stop();
        }
    }
}
