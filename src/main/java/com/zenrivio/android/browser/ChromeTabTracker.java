/*
 * Infers from successive snapshots that map process names to ActivityManager importance levels
 * when some process drops from visible to background, or first appears in the background, and ties
 * that event to the most recent URL. All state is static and shared. setCurrentUrl stamps URL
 * events, and updateProcessStates keeps processStates in step with each snapshot while choosing at
 * most one tracked background process. shouldReport fires once that tracked process reaches
 * foreground importance while a report is pending. markAwaitingInit makes the next snapshot the
 * baseline, with no detection run on it.
 */
package com.zenrivio.android.browser;

import android.app.ActivityManager;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChromeTabTracker {
    private static boolean enabled = false;
    /**
     * Time in millis of the last setCurrentUrl call that found no tracked background process;
     * background events within 2000 ms of it mark a report as pending.
     */
    private static long lastEventTime = 0;
    /**
     * Name of the single tracked background process, or null; while set, later background events
     * are ignored.
     */
    private static String backgroundProcess = null;
    /**
     * Last known importance of backgroundProcess, -1 when nothing is tracked; shouldReport needs
     * it at IMPORTANCE_FOREGROUND.
     */
    private static int backgroundState = -1;
    private static String currentUrl = null;
    private static boolean reportPending = false;
    /**
     * Importance per process name from the previous snapshot, compared against each new snapshot.
     */
    private static HashMap<String, Integer> processStates = new
            HashMap<String, Integer>();
    private static ArrayList<String> removedProcesses = new ArrayList<String>();
    private static boolean awaitingInit = false;

    /**
     * With a tracked process still present, a new URL immediately makes a report pending;
     * otherwise it only records the time that later background events are measured against.
     */
    public static void setCurrentUrl(String url)  {
        if (backgroundProcess != null && processStates.containsKey(backgroundProcess)) {
            reportPending = true;
        } else {
            lastEventTime = System.currentTimeMillis();
        }
        currentUrl  = url;
    }

    public  static void updateProcessStates(HashMap<String, Integer> data) {
        // The baseline is taken only while nothing is tracked; if a process is tracked,
        // awaitingInit stays true and the snapshot is processed normally.
        if (awaitingInit && backgroundProcess == null) {
            processStates = data;
            awaitingInit = false;
        } else {
            if (backgroundProcess != null) {
                if (data.containsKey(backgroundProcess)) {
                    // 100 is IMPORTANCE_FOREGROUND, so once the tracked process has been seen in
                    // the foreground its state is frozen there and a later drop cannot undo a
                    // pending report.
                    if (backgroundState != 100) {
                        backgroundState = data.get(backgroundProcess);
                    }
                } else {
                    // Reset so that we stay up-to-date
                    resetState(true);
                }
            }

            for (Map.Entry<String, Integer> entry : processStates.entrySet()) {
                String pName = entry.getKey();
                int priority = entry.getValue();
                // Only processes present in both snapshots whose importance changed are examined;
                // unchanged ones keep their stored value.
                if (data.containsKey(pName) && priority != data.get(pName)) {
                    // See if background tab is reloaded
                    if (processStates.get(pName) == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                            && data.get(pName) == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                        // See if there was opened tab already, if yes, ignore this one
                        if (backgroundProcess == null) {
                            backgroundProcess = pName;
                            backgroundState = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
                            // If tab is opened in background, report it quickly
                            if (!reportPending) {
                                // Example: URL set at t=10,000 ms and the tab drops to background
                                // at 11,500 gives 1,500 < 2000, so a report is pending; at 12,500
                                // it is not pending until another setCurrentUrl arrives.
                                if (System.currentTimeMillis() - lastEventTime < 2000) {
                                    reportPending = true;
                                }
                            }
                        }
                    }

                    // Update our set
                    processStates.put(pName, data.get(pName));
                }
            }

            // See if any new process has opened
            for (Map.Entry<String, Integer> entry : data.entrySet()) {
                // A process that was not in the previous snapshot and arrives already at
                // background importance is treated like a tab opened in the background.
                String pName = entry.getKey();
                if (!processStates.containsKey(pName)) {
                    // Add to our set
                    processStates.put(pName, data.get(pName));
                    if (data.get(pName) == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                        if (backgroundProcess == null) {
                            if (Log2.isLoggable("ChromeTabUtils",  Log.ERROR)) {
                                SiteAdvisorLog.logWarningMessage("#### new process opened in background " + pName);
                            }
                            backgroundProcess = pName;
                            backgroundState = data.get(pName);
                            // If tab is opened in background, report it quickly
                            if (!reportPending) {
                                if (System.currentTimeMillis() - lastEventTime < 2000) {
                                    reportPending = true;
                                }
                            }
                        }
                    }
                }
            }

            // Cleanup closed processes
            removedProcesses.clear();
            // Closed processes are gathered first and removed afterwards, because removing entries
            // while iterating processStates would throw ConcurrentModificationException.
            for (Map.Entry<String, Integer> entry : processStates.entrySet()) {
                String pName = entry.getKey();

                if (!data.containsKey(pName)) {
                    removedProcesses.add(pName);
                }
            }

            if (removedProcesses.size() > 0) {
                for (String pName : removedProcesses) {
                    // Remove it from our list
                    processStates.remove(pName);
                    // Losing the tracked process clears the URL as well, so a report cannot fire
                    // for a tab that has gone away.
                    if (backgroundProcess != null && pName.compareTo(backgroundProcess) == 0) {
                        // Reset state
                        resetState(true);
                    }
                }
            }
        }
    }

    /**
     * clearUrl false keeps currentUrl for later reads, as shouldReport does after reporting.
     */
    public static void resetState(boolean clearUrl) {
        backgroundProcess = null;
        backgroundState = -1;
        reportPending = false;

        if (clearUrl) {
            currentUrl = null;
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void markAwaitingInit() {
        awaitingInit = true;
    }

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public static String getCurrentUrl() {
        return currentUrl;
    }

    /**
     * Returns true at most once per tracked process, because a true result also clears the
     * tracking state.
     */
    public static boolean shouldReport() {
        boolean ret = false;

        if(reportPending && backgroundProcess != null && currentUrl != null && backgroundState != -1) {
            if (backgroundState == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                // Reset state so that we don't report the same url multiple times
                resetState(false);
                ret = true;
            }
        }

        return ret;
    }
}
