/*
 * Static checks that read the hog and manual-mode sensors from the SensorHub singleton by key.
 */
package com.zenrivio.assistant.sensors;

import android.content.Context;

public class HogStatus {

    public static boolean hasHogApps(Context context) {
        HogSensor sensor = (HogSensor) SensorHub.getInstance(context).findSource("hog_apps");
        // Level 0, the starting value, counts as no hogs.
        if (sensor != null && sensor.getLevel() > 0) {
            return true;
        }
        return false;
    }

    public static boolean hasAnyBatteryIssue(Context context) {
        boolean result = false;
        // Any exception here, for example a failed cast, turns the answer to false even if the hog
        // check had already set it to true.
        try {
            HogSensor hogSensor = (HogSensor) SensorHub.getInstance(context).findSource(
                    "hog_apps");
            if (hogSensor != null && hogSensor.getLevel() > 0) {
                result = true;
            }

            ActiveSensor activeSensor = (ActiveSensor) SensorHub.getInstance(context).findSource("sensors");
            if (activeSensor != null && activeSensor.isActive()) {
                result = true;
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }
}
