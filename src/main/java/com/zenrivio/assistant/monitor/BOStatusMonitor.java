package com.zenrivio.assistant.monitor;

import android.content.Context;

import com.zenrivio.assistant.sensors.HogSensor;
import com.zenrivio.assistant.sensors.SensorHub;
import com.zenrivio.assistant.sensors.StateListener;
import com.zenrivio.floatingwindow.StatusManager;

/**
 * Battery ("battery_optimize"): Reminding while the hog sensor finds apps draining the battery,
 * else Safe.
 */
public class BOStatusMonitor extends CheckUpManager.Monitor implements StateListener {
    public BOStatusMonitor(Context context, int id) {
        super(context, id, "battery_optimize");
    }

    private HogSensor sensor() {
        return (HogSensor) SensorHub.getInstance(context).findSource("hog_apps");
    }

    @Override
    public String getFeatureId(Context context) {
        return "bo";
    }

    @Override
    protected void onActivated() {
        sensor().addListener(this);
    }

    @Override
    protected void onDeactivated() {
        sensor().removeListener(this);
        super.onDeactivated();
    }

    @Override
    public void onStateChanged() {
        if (isActive()) {
            check();
        }
    }

    @Override
    void check() {
        setStatus(sensor().getLevel() > 0 ? StatusManager.Status.Reminding : StatusManager.Status.Safe);
    }
}
