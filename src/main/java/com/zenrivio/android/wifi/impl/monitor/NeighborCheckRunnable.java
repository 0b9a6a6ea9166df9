/*
 * Runs the IPv6 neighbor check loop on a worker thread for one NeighborSpoofingMonitor session.
 * Each pass calls detectNeighborSpoofing; when a risk comes back, the listener is notified unless
 * the risk equals the result stored when the task started, and then the monitor goes back to Idle.
 * Otherwise the task waits on stateLock: one second for each remaining fast check, then the
 * configured interval. The loop stops when the monitor is no longer running, Wi-Fi disconnects,
 * real-time scanning is off, or a newer task has taken the checkId.
 */
package com.zenrivio.android.wifi.impl.monitor;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.credential.BasicCredentials;
import com.zenrivio.android.wifi.impl.result.NeighborSpoofingRisk;

class NeighborCheckRunnable extends NeighborSpoofingMonitor.NeighborCheckTask {
    final NeighborSpoofingMonitor monitor;

    NeighborCheckRunnable(NeighborSpoofingMonitor monitor, int checkId) {
        // The qualified superclass call attaches this inner NeighborCheckTask to the given monitor
        // instance.
        monitor.super(checkId);
        this.monitor = monitor;
    }

    @Override
    public void run() {
        NeighborSpoofingRisk lastRisk;

        // lastRisk is captured once, so every later detection in this task is compared with the
        // same stored result.
        synchronized (monitor.lock) {
            lastRisk = monitor.result;
        }

        // Testing checkId makes an older task exit as soon as loopCheckNeighbors starts a new one.
        while (monitor.isRunning() && monitor.isWifiConnected() && monitor.checkId == checkId) {
            if (!monitor.isRealTimeEnabled()) {
                Log2.debug("NeighborSpoofingMonitor", "Real time scan disabled!");

                synchronized (monitor.stateLock) {
                    monitor.state = MonitorState.Idle;
                }

                break;
            }

            NeighborSpoofingRisk risk = monitor.detectNeighborSpoofing();
            if (risk != null) {
                Log2.debug("NeighborSpoofingMonitor", "Monitor found neighbor spoofing!");

                if (risk.equals(lastRisk)) {
                    // sending notification is ignored,
                    // if same notification is sent multiple times.

                    Log2.debug("NeighborSpoofingMonitor", "Found duplicated neighbor spoofing risk!");
                } else {
                    monitor.notifyRisk(new BasicCredentials(risk.getSsid(), risk.getBssid()), risk);
                }

                // Any detection ends the session, whether or not a notification went out;
                // monitoring resumes only after another delayStart.
                synchronized (monitor.stateLock) {
                    monitor.state = MonitorState.Idle;
                }

                break;
            } else {
                try {
                    synchronized (monitor.stateLock) {
                        // With 90 fast checks, the table is polled about once a second for the
                        // first 90 waits, then every intervalSeconds.
                        if (monitor.remainingFastChecks > 0) {
                            --monitor.remainingFastChecks;
                            monitor.timeout = 1;
                        } else {
                            monitor.timeout = monitor.intervalSeconds;
                        }

                        // The wait releases stateLock, so stop() or setRealTimeEnabled(false) can
                        // call notifyAll and make the loop re-test its condition at once.
                        monitor.stateLock.wait(monitor.timeout * 1000);
                    }
                } catch (InterruptedException ie) {
                    Log2.debug("NeighborSpoofingMonitor", "", ie);
                    break;
                }
            }
        }
    }
}
