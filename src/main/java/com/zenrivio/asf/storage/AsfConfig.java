/*
 * Holds one process-wide handle on the "asf.storage" preference storage and reads the ASF switches
 * from it. getInstance builds the instance from the application context on its first call and
 * returns it on later calls. Each getter reads one boolean key that defaults to true when absent,
 * and all but the last log the value only when debug logging is on.
 */
package com.zenrivio.asf.storage;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.PreferenceSettings;
import com.zenrivio.android.settings.StorageManagerDelegate;

// singleton access to the ASF settings storage
public class AsfConfig {

    /**
     * Created once under lock and never replaced.
     */
    private static AsfConfig instance = null;
    private static Object lock = new Object();
    private Context context = null;
    private PreferenceSettings storage = null;

    private AsfConfig(Context context) {
        Log2.debug("AsfConfig", "AsfConfig");
        this.context = context.getApplicationContext();
        StorageManagerDelegate m = new StorageManagerDelegate(this.context);
        // Throws ClassCastException if the storage registered under this name is not a
        // PreferenceSettings.
        this.storage = (PreferenceSettings)m.getStorage("asf.storage");
    }

    /**
     * Returns null only while no instance exists and context is null; once one is created, later
     * context arguments are ignored.
     */
    public static AsfConfig getInstance(Context context) {
    	synchronized (lock) {
    		if (instance == null) {
    			if (context == null) {
    				return null;
    			}
    			instance = new AsfConfig(context);
    		}
		}

        return instance;
    }

    public void registerListener(EditableStorage.ChangeListener listener) {
        if (listener != null) {
            // Null listeners are ignored; the storage is told of each non-null one.
            storage.addListener(listener);
        }
    }

    public boolean isAsfEnabled() {
        boolean enabled = storage.getBoolean("asf_enabled", true);
        if (Log2.isLoggable("AsfConfig", Log.DEBUG)) {
            Log2.debug("AsfConfig", "isAsfEnabled: " + enabled);
        }

        return enabled;
    }

    public boolean isAsfOasEnabled() {
        boolean enabled = storage.getBoolean("asf_oas_file_enabled", true);
        if (Log2.isLoggable("AsfConfig", Log.DEBUG)) {
            Log2.debug("AsfConfig", "isAsfOasEnabled: " + enabled);
        }

        return enabled;
    }

    public boolean isAsfPreinstallEnabled() {
        boolean enabled = storage.getBoolean("asf_preinstall_scan_enabled", true);
        if (Log2.isLoggable("AsfConfig", Log.DEBUG)) {
            Log2.debug("AsfConfig", "isAsfPreinstallEnabled: " + enabled);
        }

        return enabled;
    }

    public boolean isAsfDeviceControlEnabled() {
        boolean enabled = storage.getBoolean("asf_device_control_enabled", true);
        if (Log2.isLoggable("AsfConfig", Log.DEBUG)) {
            Log2.debug("AsfConfig", "isAsfDeviceControlEnabled: " + enabled);
        }

        return enabled;
    }

    public boolean isAsfDeviceControlSysAppEnabled() {
        boolean enabled = storage.getBoolean("asf_device_control_sys_app", true);
        // Logs on every call, without the debug-level check the other getters use.
        Log2.debug("AsfConfig", "isAsfDeviceControlSysAppEnabled: " + enabled);

        return enabled;
    }

    public void clearSettings() {
        // Removes all ASF keys, so each getter falls back to its default of true.
        this.storage.clear();
    }
}
