/*
 * Report channel that turns reports into analytics events. init reads the on/off switch from the
 * "report.analytics" storage and listens for changes to it, writes the environment URL from
 * attributes when one is set, and initializes Track from the bundled "analytics.configuration"
 * asset. It then registers one handler per static event factory on Track before the base init
 * marks the channel ready. Reports are looked up by name among those handlers, so only reports
 * named after a Track factory method are sent and all others are dropped without a log.
 */
package com.zenrivio.report.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.elmetor.analytics.api.Track;
import com.elmetor.analytics.configuration.json.JsonConfigurationManager;
import com.elmetor.analytics.framework.BaseEvent;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.zenrivio.android.attributes.AttributesManagerDelegate;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.csp.internal.base.device.EnvConfig;
import com.zenrivio.report.AdaptableReportChannel;
import com.zenrivio.report.Report;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

public class AnalyticsReportChannel extends AdaptableReportChannel implements
        EditableStorage.ChangeListener {

    /**
     * Cached copy of the "analytics_enabled" setting, kept up to date by the storage listener. It
     * is volatile, so a value written on one thread is seen by the others.
     */
    private volatile boolean analyticsEnabled = AnalyticsDefaults.ENABLED;
    private final HashMap<String, ReportHandler> handlers = new HashMap<String, ReportHandler>();

    public AnalyticsReportChannel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onStorageChanged(EditableStorage storage, String key) {
        if ("analytics_enabled".equals(key)) {
            this.analyticsEnabled = storage.getBoolean(
                    "analytics_enabled",
                    AnalyticsDefaults.ENABLED
            );
        }
    }

    @Override
    protected void onReport2(Report report) {
        final ReportHandler reportHandler = handlers.get(report.getName());
        if (reportHandler != null) {
            reportHandler.handle(report);
        }
    }

    protected final void registerTrackers(final Class<?> type) {
        // getMethods lists public methods, inherited ones included. Each public static method
        // returning a BaseEvent subtype is registered under its own name, so overloads with the
        // same name replace one another in the map.
        final Method[] methods = type.getMethods();
        for (Method method : methods) {
            final int modifiers = method.getModifiers();
            if (Modifier.isStatic(modifiers)) {
                final Class<?> returnType = method.getReturnType();
                if (BaseEvent.class.isAssignableFrom(returnType)) {
                    handlers.put(method.getName(), new TrackerReportHandler(method));
                }
            }
        }
    }

    @Override
    public boolean isAvailable() {
        // The analytics switch is checked first, so while it is off the base check, and the EULA
        // re-read inside it, are skipped.
        return this.analyticsEnabled && super.isAvailable();
    }

    @Override
    public void init() {
        final EditableStorage storage = (EditableStorage) new StorageManagerDelegate(
                mContext).getStorage("report.analytics");
        storage.addListener(this);
        this.analyticsEnabled = storage.getBoolean("analytics_enabled",
                AnalyticsDefaults.ENABLED);
        try {
            final String envConfig = new AttributesManagerDelegate(mContext).getAttributes("isg.csp")
                    .getString("sd_url", null);
            // Only a non-empty sd_url is written, so a null or empty value skips the write.
            if (!TextUtils.isEmpty(envConfig)) {
                Log2.debug("AnalyticsReportChannel", "Environment URL: " + envConfig);
                EnvConfig.writeEnvConfig(mContext, envConfig, true);
            }

            final JsonConfigurationManager configuration = new JsonConfigurationManager(
                    new InputStreamReader(mContext.getAssets().open(
                            "analytics.configuration")));
            Track.initialize(mContext, configuration);
        } catch (IOException e) {
            Log2.warn("AnalyticsReportChannel", "Analytics report exception:", e);
        } catch (InitializationException e) {
            Log2.warn("AnalyticsReportChannel", "Analytics report exception:", e);
        }
        // Handlers are registered before super.init marks the channel initialized, so they are in
        // place by the time reports can be delivered.
        registerTrackers(Track.class);
        super.init();
    }

}
