/*
 * Starts the assistant module. initialize registers it for license changes, starts listening to
 * the device status preference, and syncs the assistant's enabled state and visibility. License
 * changes resync that state and load three share thresholds from assistant storage into
 * ShareManager. A nested listener reacts to the "DEVICE_STATUS" key on a background task: it
 * refreshes visibility and enables or disables the launcher delegate activity. reset clears the
 * "assistant.cfg" storage.
 */
package com.zenrivio.assistant;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.component.Component;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.Storage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.assistant.storage.AssistantStorage;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.wsstorage.StateManager;

/**
 * @class AssistantComponent
 *
 * Assistant 模块的启动类
 *
 */

public class AssistantComponent implements Component, LicenseObserver {

    private Context context;
    /**
     * Kept in a field because SharedPreferences holds its listeners weakly; without this reference
     * the listener could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = null;

    public AssistantComponent(Context context, AttributeSet attrs) {
        this.context = context.getApplicationContext();
    }

    @Override
    public String getName() {
        return "assistant";
    }

    @Override
    public void initialize() {
        // Registration comes first so license changes are received; the preference listener is
        // then set up before the first refresh.
        new ComponentRegistrar(context).register(this);
        registerPreferenceListener();
        refreshAssistant();
    }

    @Override
    public void onLicenseChanged() {
        refreshAssistant();

        // Defaults of 10, 3 and 10 apply when assistant storage lacks the keys.
        ShareManager.getInstance(context).setThreshold("widget_memory_share", AssistantStorage.getInt(context, "widget_share_memory_threshold", 10));
        ShareManager.getInstance(context).setThreshold("widget_scan_share", AssistantStorage.getInt(context, "widget_scan_threshold", 3));
        ShareManager.getInstance(context).setThreshold("widget_bo_extend_share", AssistantStorage.getInt(context, "widget_bo_extend_threshold", 10));
    }

    @Override
    public void reset() {
        StorageManagerDelegate mgr = new StorageManagerDelegate(this.context);
        Storage s = mgr.getStorage("assistant.cfg");
        // If the storage is missing or not editable, nothing is cleared.
        if (s instanceof EditableStorage) {
            EditableStorage settings = (EditableStorage)s;
            settings.getEditor().clear().commit();
        }
    }

    @Override
    public void onLowMemory() {

    }

    // refresh widget enabled state and visibility
    private void refreshAssistant() {
        AssistantManager.getInstance(context).updateEnabled();
        AssistantManager.getInstance(context).updateVisibility();
    }

    private final void registerPreferenceListener() {

        // The same listener object is reused on repeat calls, and SharedPreferences ignores a
        // second registration of the same listener.
        if (this.preferenceListener == null) {
            this.preferenceListener = new DeviceStatusListener(this.context);
        }

        this.context.getSharedPreferences("QuaveVexAppConfig", Context.MODE_PRIVATE).
            registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    private static class DeviceStatusListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        private Context context;

        public DeviceStatusListener(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Reacts only to "DEVICE_STATUS", and only where watch status is supported; the work
            // leaves the preference callback thread.
            if (StateManager.getInstance(context).isWatchStatusSupported()
                    && "DEVICE_STATUS".equals(key)) {
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        refreshWidget();
                        refreshLauncherIcon();
                    }
                });
            }
        }

        private void refreshWidget() {
            if (Log2.isLoggable("DeviceStatusMonitor", Log.DEBUG)) {
                Log2.debug("DeviceStatusMonitor", "Device status changed, updateFloatingWindowVisibility");
            }
            AssistantManager.getInstance(context).updateVisibility();
        }

        private void refreshLauncherIcon() {
            if (Log2.isLoggable("DeviceStatusMonitor", Log.DEBUG)) {
                Log2.debug("DeviceStatusMonitor", "Device status changed, updateLauncherIconVisibility");
            }

            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null && !TextUtils.isEmpty(getLauncherActivityName())) {
                // The launcher entry is hidden when device status is OK and shown otherwise.
                int newState = StateManager.getInstance(context).isDeviceStatusOk()
                        ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                // The delegate activity is the one toggled, whatever name was resolved;
                // DONT_KILL_APP keeps the process running across the change.
                packageManager.setComponentEnabledSetting(
                        new ComponentName(context, "com.zenrivio.app.LauncherDelegateActivity"),
                        newState,
                        PackageManager.DONT_KILL_APP
                );
            }
        }

        /**
         * Returns the name of the first launcher activity resolved for this package, or the
         * delegate's name when none resolves, so the check above still passes in that case.
         */
        private final String getLauncherActivityName() {
            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.setPackage(context.getPackageName());
            ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(launchIntent, 0);
            if (resolveInfo != null) {
                return resolveInfo.activityInfo.name;
            }
            return "com.zenrivio.app.LauncherDelegateActivity";
        }
    }
}
