/*
 * Runs the ARP check loop on a worker thread for one monitoring session of an ArpTableMonitor.
 * Each pass calls the monitor's detectArpSpoofing; when a risk comes back, the listener is
 * notified unless the risk equals the one stored when the task began, and then the monitor goes
 * back to Idle. When no risk is found, the task waits on the monitor's stateLock: one second for
 * each remaining fast check, then the configured interval. The loop ends when the monitor stops
 * running, Wi-Fi drops, real-time scanning is turned off, or a newer task takes over the checkId.
 */
package com.zenrivio.android.wifi.impl.monitor;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.credential.BasicCredentials;
import com.zenrivio.android.wifi.impl.result.ArpSpoofingRisk;

class ArpCheckRunnable extends ArpTableMonitor.CheckTask {
    final ArpTableMonitor monitor;

    ArpCheckRunnable(ArpTableMonitor monitor, int checkId) {
        // The qualified superclass constructor call binds this inner CheckTask instance to the
        // given monitor, which the Java language requires for an inner-class superclass.
        monitor.super(checkId);
        this.monitor = monitor;
    }

    @Override
    public void run() {
        ArpSpoofingRisk lastRisk;

        // The previous result is read once under the detector's lock, so duplicate suppression
        // compares against the risk that was stored when this task started.
        synchronized (monitor.lock) {
            lastRisk = monitor.result;
        }

        // Comparing monitor.checkId with the task's own id makes an older task exit once
        // loopCheckArpTable has started a newer one.
        while (monitor.isRunning() && monitor.isWifiConnected() && monitor.checkId == checkId) {
            if (!monitor.isRealTimeEnabled()) {
                Log2.debug("ArpTableMonitor", "Real time scan disabled!");

                synchronized (monitor.stateLock) {
                    monitor.state = MonitorState.Idle;
                }

                break;
            }

            ArpSpoofingRisk risk = monitor.detectArpSpoofing();
            if (risk != null) {
                Log2.debug("ArpTableMonitor", "Monitor found ARP spoofing!");

                if (risk.equals(lastRisk)) {
                    // sending notification is ignored,
                    // if same notification is sent multiple times.

                    Log2.debug("ArpTableMonitor", "Found duplicated ARP spoofing risk!");
                } else {
                    monitor.notifyRisk(new BasicCredentials(risk.getBssid(), risk.getSsid()), risk);
                }

                // After a detection the session ends, whether or not a notification was sent;
                // another delayStart is needed to resume monitoring.
                synchronized (monitor.stateLock) {
                    monitor.state = MonitorState.Idle;
                }

                break;
            } else {
                try {
                    synchronized (monitor.stateLock) {
                        // With 90 fast checks the first 90 waits last one second each, so roughly
                        // the first minute and a half is polled every second; after that the
                        // monitor's intervalSeconds is used.
                        if (monitor.remainingFastChecks > 0) {
                            --monitor.remainingFastChecks;
                            monitor.checkInterval = 1;
                        } else {
                            monitor.checkInterval = monitor.intervalSeconds;
                        }

                        // wait releases stateLock while sleeping, so stop() or
                        // setRealTimeEnabled(false) can take the lock and call notifyAll; the task
                        // then wakes early and re-tests the loop condition.
                        monitor.stateLock.wait(monitor.checkInterval * 1000);
                    }
                } catch (InterruptedException ie) {
                    Log2.debug("ArpTableMonitor", "", ie);
                    break;
                }
            }
        }
    }
}
