package com.zenrivio.vsm.monitor;

import android.content.Context;

/**
 * Whether the virus scan's monitors run: started while the "vsm" licence feature is on, stopped
 * when it goes.
 */
public class MonitorController {
    private static MonitorController instance;
    private boolean started;

    public static synchronized MonitorController getInstance(Context context) {
        if (instance == null) {
            instance = new MonitorController();
        }
        return instance;
    }

    public synchronized void start() {
        started = true;
    }

    public synchronized void stop() {
        started = false;
    }
}
