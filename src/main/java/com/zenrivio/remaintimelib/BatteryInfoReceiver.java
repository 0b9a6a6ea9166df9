/*
 * Turns battery broadcasts into BatteryInfo snapshots and passes them to RemainTimeEstimator.
 * Repeated broadcasts are filtered out, and plug-state changes are recorded through
 * BatteryRecorder. Low and okay broadcasts only toggle a flag on the estimator.
 */
package com.zenrivio.remaintimelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;

import com.zenrivio.remaintimelib.battery.BatteryInfo;
import com.zenrivio.remaintimelib.battery.BatteryRecorder;

public class BatteryInfoReceiver extends BroadcastReceiver {
    /**
     * Static so it outlives each receiver instance within the process; it stays null until the
     * first ACTION_BATTERY_CHANGED.
     */
    private static BatteryInfo lastBatteryInfo = null;

    private RemainTimeEstimator remainTimeEstimator;
    private BatteryRecorder batteryRecorder;

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        remainTimeEstimator = RemainTimeEstimator.getInstance(context);
        batteryRecorder = BatteryRecorder.getInstance(context);

        if (Intent.ACTION_BATTERY_CHANGED.equals(intentAction)) {
            // Uses elapsedRealtime, which keeps counting through deep sleep and does not jump when
            // the wall clock is changed.
            long eTime = SystemClock.elapsedRealtime();
            // -1 marks a missing extra, and the value is stored as is.
            int level = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", -1);
            int plugged = intent.getIntExtra("plugged", -1);
            int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
            
            final BatteryInfo batInfo = new BatteryInfo();
            batInfo.setLevel(level);
            batInfo.setPlugged(plugged);
            batInfo.setScale(scale);
            batInfo.setStatus(status);
            batInfo.setTime(eTime);
            
            if(lastBatteryInfo != null)
            {
                // Only plugged, level and status are compared, so a broadcast that differs only in
                // scale or time is dropped entirely. For example, level 50 to 50 with the same
                // plug and status is ignored.
                if ((lastBatteryInfo.getPlugged()!=batInfo.getPlugged())||
                    (lastBatteryInfo.getLevel()!=batInfo.getLevel())||
                    (lastBatteryInfo.getStatus()!=batInfo.getStatus())){
                    // Record plug state changes before passing the new info on
                    if(lastBatteryInfo.getPlugged() != batInfo.getPlugged())
                        batteryRecorder.record(batInfo); 
                    
                    // Updated only when something changed, so each comparison is against the last
                    // snapshot that was passed on.
                    lastBatteryInfo = batInfo;
                    remainTimeEstimator.updateBatteryInfo(batInfo);
                } 
            }
            else  
            {
                // The first broadcast is always forwarded and never recorded.
                lastBatteryInfo = batInfo;
                remainTimeEstimator.updateBatteryInfo(batInfo);
            }
        } else if (Intent.ACTION_BATTERY_LOW.equals(intentAction)) {
            // Sets only the flag; no snapshot is built.
            remainTimeEstimator.setBatteryLow(true);
        } else if (Intent.ACTION_BATTERY_OKAY.equals(intentAction)) {
            remainTimeEstimator.setBatteryLow(false);
        }
    }
}
