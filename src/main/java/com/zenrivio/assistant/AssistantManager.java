/*
 * Singleton that decides whether the assistant is enabled, meaning status monitoring runs, and
 * visible, meaning the floating window is shown. The constructor subscribes to the "assistant.cfg"
 * storage, StatusManager and the default shared preferences. Every change is routed into
 * updateEnabled, updateVisibility or both, which recompute a boolean from feature checks and
 * settings. setEnabled and setVisible act only on a change of that boolean, each under its own
 * lock. Storage and preference callbacks move their work onto TaskExecutor.
 */
package com.zenrivio.assistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.Storage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.assistant.monitor.CheckUpManager;
import com.zenrivio.assistant.storage.AssistantStorage;
import com.zenrivio.assistant.ui.FloatingWindowManager;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.floatingwindow.StatusManager;
import com.zenrivio.floatingwindow.StatusMonitorManager;
import com.zenrivio.license.FeatureChecker;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.InitScanController;
import com.zenrivio.widget.WidgetState;
import com.zenrivio.wsstorage.StateManager;

import java.util.Observable;
import java.util.Observer;

/**
 * @class AssistantManager
 *
 * 常驻小部件（Assistant）配置 和 状态管理
 * @see FloatingWindowManager
 *
 */

public class AssistantManager implements SharedPreferences.OnSharedPreferenceChangeListener,
        EditableStorage.ChangeListener, Observer {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private volatile static AssistantManager instance = null;
    private Context context;
    /**
     * Last applied state; starting at false means the first true value triggers startMonitoring.
     */
    private boolean enabled = false;
    /**
     * Separate locks let enabled and visibility updates proceed independently.
     */
    private Object enabledLock = new Object();
    private boolean visible = false;
    private Object visibleLock = new Object();

    /**
     * The listeners are registered once here and stay with the singleton; the strong reference
     * from this object also keeps the preference listener alive.
     */
    private AssistantManager(Context context) {
        this.context = context.getApplicationContext();
        StorageManagerDelegate mgr = new StorageManagerDelegate(this.context);
        Storage s = mgr.getStorage("assistant.cfg");
        if (s instanceof EditableStorage) {
            EditableStorage es = (EditableStorage)s;
            es.addListener(this);
        }

        StatusManager.getInstance(context).addObserver(this);
        PreferenceManager.getDefaultSharedPreferences(this.context)
                .registerOnSharedPreferenceChangeListener(this);

        // 初始化 WidgetState
        WidgetState.getInstance().init(context);
    }

    /**
     * The first caller's context builds the instance; later context arguments are ignored.
     */
    public static AssistantManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AssistantManager.class) {
                if (instance == null) {
                    instance = new AssistantManager(context);
                }
            }
        }
        return instance;
    }

    public static void setFloatWindowEnabled(Context context, boolean value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Committing triggers onSharedPreferenceChanged here when the value changes, which reruns
        // both updates.
        sp.edit().putBoolean("assistant_pref_enable_float_window_key", value).commit();
    }

    private void setEnabled(boolean enabled) {
        synchronized (this.enabledLock) {
            // No effect when the state is unchanged, so repeated calls do not restart monitors;
            // the field is set only after the start or stop completes.
            if (this.enabled != enabled) {
                if (enabled) {
                    this.startMonitoring();
                } else {
                    this.stopMonitoring();
                }
                this.enabled = enabled;

                if (Log2.isLoggable("AssistantManager", Log.DEBUG)) {
                    Log2.debug("AssistantManager", "enabled = " + enabled);
                }
            }
        }
    }

    private void setVisible(boolean visible) {
        synchronized (this.visibleLock) {
            // Acts only on a transition, so repeated true values do not start the floating window
            // twice.
            if (this.visible != visible) {
                if (visible) {
                    this.showFloatWindow();
                } else {
                    this.hideFloatWindow();
                }
                this.visible = visible;

                if (Log2.isLoggable("AssistantManager", Log.DEBUG)) {
                    Log2.debug("AssistantManager", "isVisible = " + visible);
                }
            }
        }
    }

    private void showFloatWindow() {
        FloatingWindowManager.getInstance(this.context).start();
    }

    private void hideFloatWindow() {
        FloatingWindowManager.getInstance(this.context).stop();
    }

    private void startMonitoring() {
        this.startStatusMonitor();
    }

    private void stopMonitoring() {
        // Besides disabling the monitor, several singletons are released, so the next start builds
        // them again.
        this.stopStatusMonitor();
        StatusMonitorManager.release();
        ProcessKiller.release();
        CheckUpManager.release();
    }

    private void startStatusMonitor() {
        // The same monitor id is added here and removed in stopStatusMonitor.
        StatusMonitorManager.getInstance(this.context).addMonitor(15);
        StatusMonitorManager.getInstance(this.context).enable();
    }

    private void stopStatusMonitor() {
        StatusMonitorManager.getInstance(this.context).disable();
        StatusMonitorManager.getInstance(this.context).removeMonitor(15);
    }

    private boolean isSettingsEnabled() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Defaults to true when the user has never set the switch.
        boolean settingsEnabled = sp.getBoolean("assistant_pref_enable_float_window_key", true);

        if (Log2.isLoggable("AssistantManager", Log.DEBUG)) {
            Log2.debug("AssistantManager", "settingsEnabled = " + settingsEnabled);
        }

        return settingsEnabled;
    }

    private boolean isFloatWindowRemoved() {
        boolean removed = AssistantStorage.getBoolean(this.context, "float_window_removed", false);

        if (Log2.isLoggable("AssistantManager", Log.DEBUG)) {
            Log2.debug("AssistantManager", "removed = " + removed);
        }

        return removed;
    }

    private boolean shouldShowStatus() {
        StatusManager.Status status = StatusManager.getInstance(this.context).getStatus();
        // Shown for any status other than Info and Unknown.
        boolean shouldShow = (StatusManager.Status.Info != status) && (StatusManager.Status.Unknown != status);

        if (Log2.isLoggable("AssistantManager", Log.DEBUG)) {
            Log2.debug("AssistantManager", "status = " + status);
            Log2.debug("AssistantManager", "shouldShow = " + shouldShow);
        }

        return shouldShow;
    }

    public void updateEnabled() {
        // Enabled needs the widget features, the assistant switch and the user setting together;
        // the window-removed flag and status do not affect it.
        this.setEnabled(this.isAssistantEnabledForWidget() && this.isSettingsEnabled());
    }

    /**
     * {@link com.zenrivio.android.settings.EditableStorage.ChangeListener}
     *
     * 根据配置里的 assistant 配置信息，及时更新
     * 常驻小部件（Assistant）的 Visible / Enabled 状态
     */
    @Override
    public void onStorageChanged(final EditableStorage storage, final String key) {
        // Runs off the caller's thread; keys other than these two are ignored.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String settingsEnableAssistantKey = "enable_assistant";
                if (settingsEnableAssistantKey.equals(key)) {
                    updateEnabled();
                    updateVisibility();
                } else if ("float_window_removed".equals(key)) {
                    // A removed window turns the float-window preference off, which fires
                    // onSharedPreferenceChanged and reruns both updates there as well.
                    AssistantManager.setFloatWindowEnabled(context, !isFloatWindowRemoved());
                    updateVisibility();
                }
            }
        });
    }

    public void updateVisibility() {
        // All six conditions must hold; e.g. with every setting on, the window appears only when
        // device status is not OK and both the aa and vsm sides are unavailable.
        this.setVisible(this.isAssistantEnabledForWidget() && this.isSettingsEnabled()
            && !this.isFloatWindowRemoved() && this.shouldShowStatus()
            && this.areFeaturesUnavailable()
            && !StateManager.getInstance(this.context).isDeviceStatusOk());
    }

    /**
     * 根据相关 Feature 的可用性,
     * 和 widget 的总开关状态(enable_assistant)，即常驻小部件（Assistant）是否可用
     */
    public boolean isAssistantEnabledForWidget() {
        // Enabled means FeatureChecker.isEnabled for the feature string combined with the
        // "enable_assistant" switch, which defaults to true.
        String featuresUriWidget = "vsm|aa|sc|mc|bo";
        FeatureChecker featureChecker = new FeatureChecker(this.context, featuresUriWidget);
        boolean assistantEnabled = AssistantStorage.getBoolean(this.context, "enable_assistant", true);

        if (Log2.isLoggable("AssistantManager", Log.DEBUG)) {
            Log2.debug("AssistantManager", "\n featuresUriWidget.isEnable() = " + featureChecker.isEnabled()
                    + "\n assistantEnabled = " + assistantEnabled);
        }

        return featureChecker.isEnabled() && assistantEnabled;
    }

    public boolean isFeatureWidgetEnabled() {
        // Same inputs as isAssistantEnabledForWidget, but it uses isAvailable instead of
        // isEnabled.
        String featuresUriWidget = "vsm|aa|sc|mc|bo";
        FeatureChecker featureChecker = new FeatureChecker(this.context, featuresUriWidget);
        boolean assistantEnabled = AssistantStorage.getBoolean(this.context, "enable_assistant", true);

        if (Log2.isLoggable("AssistantManager", Log.DEBUG)) {
            Log2.debug("AssistantManager", "\n featuresUriWidget = " + featureChecker.isAvailable()
                    + "\n assistantEnabled = " + assistantEnabled);
        }

        return featureChecker.isAvailable() && assistantEnabled;
    }

    public boolean isFeatureUriEnabled() {
        String featuresUriWidget = "vsm|aa|sc|mc|bo";
        FeatureChecker featureChecker = new FeatureChecker(this.context, featuresUriWidget);
        // Asks only whether the feature string is supported and ignores the assistant switch.
        return featureChecker.isSupported();
    }

    /** 判断 vsm/aa 功能是否均不可用 */
    public boolean areFeaturesUnavailable() {
        FeatureChecker aa = new FeatureChecker(context, context.getString(ResourceIds.StringRes.feature_aa));
        FeatureChecker vsm = new FeatureChecker(context, context.getString(ResourceIds.StringRes.feature_vsm));
        int scanFlag = InitScanController.getInstance(context).getScanFlag();
        int firstRunState = AppPrivacyManager.getInstance(context).getFirstRunState();
        // The aa side counts as unavailable when privacy management or the aa feature is off, or
        // when the first run state equals 2.
        boolean isUnavailableForAa = !(AppPrivacyManager.getInstance(context).isEnabled() && aa.isEnabled())
                                    || 2 == firstRunState;
        // The vsm side counts as unavailable when scanning or the vsm feature is off, or when the
        // scan flag equals 3; both sides must be unavailable for a true result.
        boolean isUnavailableForVsm = !(InitScanController.getInstance(context).isScanEnabled() && vsm.isEnabled())
                                    || 3 == scanFlag;
        return isUnavailableForAa && isUnavailableForVsm;
    }

    /**
     * 根据 SharedPreferences 中 FloatingWindow 的配置
     * 更新 widget 的状态
     *
     * @see SharedPreferences.OnSharedPreferenceChangeListener
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences preferences,
            final String key) {

        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if ("assistant_pref_enable_float_window_key".equals(key)) {
                    // Read with a false default, although isSettingsEnabled defaults the same key
                    // to true.
                    final boolean desiredValue = preferences.getBoolean(key, false);

                    if (desiredValue) {
                        // Turning the window back on clears the removed flag so updateVisibility
                        // can show it again.
                        AssistantStorage.putBoolean(context, "float_window_removed", false);
                    } else {
                        ReportManager2 reportMgr = new ReportManagerDelegate(context);
                        // A disable event is reported only when reporting is available; the
                        // updates below run either way.
                        if (reportMgr.isAvailable2()) {
                            Report report = ReportBuilder.create("event");
                            report.putField("event", "settings_widget_disabled");
                            report.putField("category", "Settings");
                            report.putField("action", "Widget Disabled");
                            report.putField("feature", "General");
                            report.putField("screen", "Settings - Widget");
                            report.putField("interactive", String.valueOf(true));
                            report.putField("desired", String.valueOf(false));
                            report.putField("userInitiated", String.valueOf(true));
                            reportMgr.report2(report);
                        }
                    }
                    updateEnabled();
                    updateVisibility();
                }
            }
        });

    }

    /** 实现 Observer 的回调，更新小部件（Assistant）的可见性状态 */
    @Override
    public void update(Observable observable, Object data) {
        // Runs on whichever thread StatusManager notifies from and recomputes visibility only.
        this.updateVisibility();
    }
}
