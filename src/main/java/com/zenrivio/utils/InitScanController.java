/*
 * Keeps two process-wide settings, an enabled switch and an integer flag, in a singleton loaded
 * from Settings2 when it is created. All reads and updates go through one lock and take effect in
 * memory immediately. Writes back to Settings2 are posted to the TaskExecutor handler and happen
 * later. The flag can only increase, and while the switch is off it cannot change and getScanFlag
 * reports it as 3.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.vsm.config.Settings2;
import com.zenrivio.vsm.config.ConfigPaths;

public class InitScanController {
    private final Context context;
    private volatile boolean scanEnabled;
    private int scanFlag;
    private Object lock;
    private Handler handler;
    private static InitScanController instance = null;

    /**
     * The first caller's application context is kept, and contexts passed in later are ignored.
     */
    public static synchronized InitScanController getInstance(Context context) {
        if(instance == null) {
            instance = new InitScanController(context);
        }

        return instance;
    }

    private InitScanController(Context context) {
        this.scanFlag = -1;
        this.lock = new Object();
        this.scanEnabled = true;
        this.handler = TaskExecutor.getHandler();
        this.context = context.getApplicationContext();
        this.scanEnabled = Settings2.getInstance(this.context).getBoolean("SETTINGS", "initScanEnable", true);
        this.scanFlag = Settings2.getInstance(this.context).getInt("SETTINGS", "initScanFlag", -1);
    }

    /**
     * Raises the flag to newValue only when newValue is larger, then returns the resulting flag.
     * For example, with flag 1, updating to 0 returns 1 unchanged, and updating to 2 stores 2,
     * posts the save and returns 2.
     */
    public int updateScanFlag(int newValue) {
        synchronized(this.lock) {
            if(!this.scanEnabled) {
                return this.scanFlag;
            } else {
                if(newValue > this.scanFlag) {
                    this.scanFlag = newValue;
                    // Copied into a final local so the posted save writes this update's value.
                    final int current = this.scanFlag;
                    this.handler.post(new Runnable() {
                        public void run() {
                            Settings2.getInstance(InitScanController.this.context).putString("SETTINGS", "initScanFlag", Integer.toString(current));
                            ConfigPaths.notifyChanged();
                        }
                    });
                }

                return this.scanFlag;
            }
        }
    }

    public void setScanEnabled(final boolean on) {
        synchronized(this.lock) {
            this.scanEnabled = on;
            if(Log2.isLoggable("VsmInitScan", Log.DEBUG)) {
                Log2.debug("VsmInitScan", "set vsm init scan :" + on);
            }

            this.handler.post(new Runnable() {
                public void run() {
                    Settings2.getInstance(InitScanController.this.context).putString("SETTINGS", "initScanEnable", Boolean.toString(on));
                }
            });
        }
    }

    public boolean isScanEnabled() {
        synchronized(this.lock) {
            return this.scanEnabled;
        }
    }

    public int getScanFlag() {
        synchronized(this.lock) {
            return !this.scanEnabled?3:this.scanFlag;
        }
    }
}
