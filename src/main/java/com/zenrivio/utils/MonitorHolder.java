/*
 * Estimates progress between 0 and 1 for the preparing phase of a device scan. getMonitor hands
 * out one process-wide ScanMonitorImpl. Its start creates and starts a PreparingScanMonitor on the
 * UI-thread handler when none is running, and its getProgress reads whichever monitor is current.
 * That monitor is a periodic task: while the current scan is preparing, it raises an integer
 * counter by 4 on each tick and maps it onto a curve that rises toward 1. It listens to the device
 * scan manager and stops on scan start, threats found or scan finish, after which progress reads
 * 1.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanState;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.vsm.sdk.ScanMgr;
import com.zenrivio.vsm.sdk.VirusScanManager;

import java.util.List;

public class MonitorHolder {

    /**
     * One shared instance for the process, so every getMonitor caller sees the same monitor and
     * its current state.
     */
    private static ScanMonitorImpl monitorImpl = new ScanMonitorImpl();

    public static ScanMonitor getMonitor() {
        return monitorImpl;
    }

    public interface ScanMonitor {

        public float getProgress();

        public void start(Context context);

    }

    private static class ScanMonitorImpl implements ScanMonitor {

        private ScanMonitorImpl.PreparingScanMonitor monitor = null;

        @Override
        public float getProgress() {
            // Locks the same instance as start, so a read never races with the monitor being
            // replaced; before any start the result is 0.
            synchronized (this) {
                float f = 0.0F;
                if (monitor != null) {
                    f = monitor.getProgress();
                }
                return f;
            }
        }

        @Override
        public void start(Context context) {
            if (context != null) {
                synchronized (this) {
                    // A null context is ignored. Otherwise a fresh monitor is created only when
                    // there is none or the last one is no longer running, so repeated calls while
                    // one is active reuse it.
                    if (monitor == null || !monitor.isRunning()) {
                        monitor = new ScanMonitorImpl.PreparingScanMonitor(context, UiThread.getHandler());
                        monitor.start();
                    }
                }
            }
        }

        public static class PreparingScanMonitor extends PeriodicTask implements ScanMgr.ScanListener {

            private boolean taskStarted = false;
            private boolean taskStopped = false;
            private Context context;
            /**
             * Counter in percent units, written by the periodic task and read by getProgress from
             * other threads; volatile so those reads see the latest tick.
             */
            private volatile int progress = 0;

            private double computeProgress(double d) {
                // Computes 1 - 16^-d with d = progress/100. For example, d=0 gives 0, d=0.4 (10
                // ticks) gives about 0.67 and d=1 (25 ticks) gives 0.9375, so the estimate slows
                // down the longer preparation lasts.
                return 1 - 1 / Math.pow(16.0D, d);
            }

            private void setPreparingProgress(int i) {
                if (Log2.isLoggable("WaitingMonitor", Log.DEBUG)) {
                    Log2.debug("WaitingMonitor", (new StringBuilder()).append("setPreparingProgress... progress = ").append(i).toString());
                }

                if (progress != i) {
                    progress = i;
                }
            }

            private boolean hasActiveScan(Context context) {
                boolean flag;
                // True only when isScanIdle reports true and the current task's state says it is
                // preparing; with no task or no state the result is false.
                if (ScanUtils.isScanIdle(context)) {
                    ScanState state = ScanUtils.getCurrentScanState(context);
                    if (state != null && state.preparing) {
                        flag = true;
                        return flag;
                    }
                }
                flag = false;
                return flag;
            }

            private void registerObserver() {
                Log2.debug("WaitingMonitor", "register observer...");
                com.zenrivio.vsm.sdk.ScanMgr scanmgr = (com.zenrivio.vsm.sdk.ScanMgr) VirusScanManager.getInstance(context).getManager("sdk:DeviceScanMgr");
                if (scanmgr != null) {
                    scanmgr.addScanListener(this);
                }
            }

            private void unregisterObserver() {
                Log2.debug("WaitingMonitor", "unregister observer...");
                ScanMgr scanmgr = (ScanMgr) VirusScanManager.getInstance(context).getManager("sdk:DeviceScanMgr");
                if (scanmgr != null) {
                    scanmgr.removeScanListener(this);
                }
            }

            public float getProgress() {
                float f;
                // Reads 0 before onStart has run, 1 once onStop has run, and the curve value in
                // between.
                if (taskStarted) {
                    if (taskStopped) {
                        f = 1.0F;
                    } else {
                        f = (float) computeProgress((float) progress / 100F);
                    }
                } else {
                    f = 0.0F;
                }
                return f;
            }

            @Override
            protected void onStart(TaskRunnable taskrunnable) {
                Log2.debug("WaitingMonitor", "onTaskStart...");
                // The listener is registered before the state check, so a scan start, threat
                // report or finish arriving from then on stops the task.
                registerObserver();
                if (hasActiveScan(context)) {
                    taskrunnable.setDelay(interval);
                    setPreparingProgress(0);
                } else {
                    // Nothing is preparing, so the task stops at once instead of ticking;
                    // taskStarted is still set below.
                    stop();
                }
                taskStarted = true;
            }

            @Override
            public void onScanStarted(ScanMgr.ScanTask scantask) {
                // The scan-started, threats-found and scan-finished callbacks all end the
                // preparing phase by stopping the task; the per-object and single-threat callbacks
                // do nothing.
                stop();
            }

            @Override
            public void onObjectScanned(ScanMgr.ScanTask scantask, ScanObj scanobj) {
            }

            @Override
            public void onObjectResult(ScanMgr.ScanTask scantask, ScanObj scanobj, int i) {
            }

            @Override
            public void onThreat(ScanMgr.ScanTask scantask, Threat threat) {
            }

            @Override
            public void onThreatsFound(ScanMgr.ScanTask scantask, int i, List<Threat> list) {
                stop();
            }

            @Override
            protected void onTick(TaskRunnable taskrunnable) {
                // Adds 4 percent units per tick. Past 100 the curve keeps rising toward 1: for
                // example, 50 ticks give 200 and about 0.996.
                setPreparingProgress(4 + progress);
            }

            @Override
            public void onScanFinished(ScanMgr.ScanTask scantask) {
                stop();
            }

            @Override
            protected void onStop(TaskRunnable taskrunnable) {
                Log2.debug("WaitingMonitor", "onTaskStop...");
                // Removes the listener so the scan manager no longer calls back into a stopped
                // task.
                unregisterObserver();
                taskStopped = true;
            }

            public PreparingScanMonitor(Context context2, Handler handler) {
                super(handler);
                // Keeps the application context rather than the caller's, because the monitor
                // stays reachable through the static holder after the call.
                context = context2.getApplicationContext();
                // onStart passes this value to setDelay before the first tick.
                interval = 1000L;
            }
        }
    }
}
