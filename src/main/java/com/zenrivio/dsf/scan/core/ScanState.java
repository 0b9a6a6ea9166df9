package com.zenrivio.dsf.scan.core;

import com.zenrivio.dsf.common.ActionType;

/**
 * The progress of one scan, and the actions on what it found.
 */
public class ScanState {
    private static volatile int lastInfectedCount = 0;

    /**
     * True from prepare() until the scan starts enumerating.
     */
    public volatile boolean preparing = false;
    private volatile int scannedCount = 0;
    private volatile int infectedCount = 0;
    private volatile int threatCount = 0;
    private final long startTime = System.currentTimeMillis();
    private volatile long endTime = 0;
    private volatile DeviceScan.DoneState doneState = null;

    /**
     * The number of infected objects the last finished device scan found.
     */
    public static int getInfectedCount() {
        return lastInfectedCount;
    }

    /**
     * Applies a delete action to the object of a result: a file or message is deleted, an app's
     * removal is handed to the system. Other actions are not applied here.
     *
     * @return true when the action was applied.
     */
    public static boolean performAction(String action, ScanResult result, Object data, boolean sync) {
        if (result == null || result.getScanObj() == null) {
            return false;
        }
        if (ActionType.Delete.getTypeString().equals(action)
                || ActionType.AsyncDelete.getTypeString().equals(action)) {
            return result.getScanObj().delete(data);
        }
        return false;
    }

    void objectScanned(int threats) {
        scannedCount++;
        if (threats > 0) {
            infectedCount++;
            threatCount += threats;
        }
    }

    void finish(DeviceScan.DoneState state, boolean deviceScan) {
        doneState = state;
        endTime = System.currentTimeMillis();
        if (deviceScan && state == DeviceScan.DoneState.FINISHED) {
            lastInfectedCount = infectedCount;
        }
    }

    public int getScannedCount() {
        return scannedCount;
    }

    public int getInfectedObjCount() {
        return infectedCount;
    }

    public int getThreatCount() {
        return threatCount;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * 0 while the scan runs.
     */
    public long getEndTime() {
        return endTime;
    }

    public DeviceScan.DoneState getDoneState() {
        return doneState;
    }

    public boolean isDone() {
        return doneState != null;
    }
}
