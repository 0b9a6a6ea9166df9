package com.elmetor.analytics.framework;

import android.content.Context;

import com.elmetor.analytics.framework.scheduler.SchedulerManager;
import com.elmetor.analytics.framework.broadcast.Broadcastable;
import com.elmetor.analytics.framework.broadcast.Broadcaster;
import com.elmetor.analytics.framework.broadcast.Dispatcher;
import com.elmetor.analytics.framework.broadcast.SimpleDispatcher;
import com.elmetor.analytics.framework.enrichment.EnricherManager;
import com.elmetor.analytics.framework.configuration.Configuration;
import com.elmetor.analytics.framework.configuration.IConfigurationManager;
import com.elmetor.analytics.framework.sink.SinkManager;
import com.elmetor.analytics.framework.exception.InitializationException;

import java.util.List;

/**
 * Process-wide holder of the settings and components built from configuration; events reach it
 * through getInstance rather than receiving it.
 */
public class AnalyticsContext {

    private static AnalyticsContext instance = null;

    /**
     * Defaults apply when the "common" section or its keys are absent: enabled true, debug false.
     */
    private boolean enabled = true;
    private boolean debug = false;
    private SinkManager telemetry;
    private Context context;
    private IConfigurationManager configurationManager;
    private Dispatcher dispatcher;
    private Broadcastable broadcaster;
    private SchedulerManager schedulerManager;
    private EnricherManager enricherManager = null;

    private AnalyticsContext() {
    }


    /**
     * Gets the singleton instance of AnalyticsContext.
     *
     * @return AnalyticsContext instance
     */
    public static AnalyticsContext getInstance() {
        // Created on first call; every later call returns the same object, so state set by
        // initialize is shared by all events.
        if (instance == null) {
            instance = new AnalyticsContext();
        }
        return instance;
    }

    private void createDispatcher() {
        // A dispatcher is built only once telemetry exists, so this must run after
        // createTelemetry.
        if (telemetry != null) {
            dispatcher = new SimpleDispatcher(telemetry);
        }
    }

    private void createEnrichers() throws InitializationException {
        List<Configuration> configs = configurationManager.getConfiguration().getSectionList("enrichers");
        // With no "enrichers" list or an empty one, enricherManager stays null and events skip
        // enrichment.
        if (configs != null && configs.size() > 0) {
            enricherManager = new EnricherManager(context, configs);
        }
    }

    private void loadCommonSettings() {
        // Boolean.parseBoolean yields true only for "true" in any case; any other present value,
        // e.g. "yes", sets the flag to false.
        if (configurationManager.getConfiguration().getSection("common") != null) {
            if (configurationManager.getConfiguration().getSection("common").getString("enabled") != null) {
                this.enabled = Boolean.parseBoolean(configurationManager.getConfiguration().getSection("common").getString("enabled"));
            }

            if (configurationManager.getConfiguration().getSection("common").getString("debug") != null) {
                this.debug = Boolean.parseBoolean(configurationManager.getConfiguration().getSection("common").getString("debug"));
            }
        }
    }

    private void createTelemetry() throws InitializationException {
        // The sink manager is the sink provider for both the broadcaster and the dispatcher.
        telemetry = new SinkManager(this.context,
                configurationManager.getConfiguration().getSection("common"),
                configurationManager.getConfiguration().getSectionList("telemetrySinks")
        );
        broadcaster = new Broadcaster(telemetry);
    }

    private void createSchedulers() throws InitializationException {
        List<Configuration> configs = configurationManager.getConfiguration().getSectionList("schedulers");
        // Schedulers are optional here; SchedulerManager itself rejects a null or empty list, so
        // this check keeps that exception from firing.
        if (configs != null && configs.size() != 0) {
            schedulerManager = new SchedulerManager(context, configs);
        }
    }

    /**
     * Initializes analytics context
     *
     * @param context               Application context
     * @param configurationManager  ConfigurationManager with valid configuration
     * @throws InitializationException Any exception encountered during initialization
     */
    public void initialize(Context context, IConfigurationManager configurationManager) throws InitializationException {
        this.context = context;
        this.configurationManager = configurationManager;

        if (this.configurationManager == null) {
            throw new InitializationException("AnalyticsContext:ConfigurationManager is null");
        }

        // Order matters: settings load first, and telemetry must precede the dispatcher that wraps
        // it. An InitializationException from any step stops the remaining ones.
        loadCommonSettings();
        createTelemetry();
        createDispatcher();
        createEnrichers();
        createSchedulers();
    }

    /**
     * Returns true if Analytics is enabled, otherwise false
     * @return Returns weather telemetry is enabled or not
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns true if Analytics is in debug mode , otherwise false
     * @return Returns weather telemetry is in debug mode or not
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * Returns EnricherManager having one or more enrichers added
     *
     * @return Returns the enricher manager to be used
     */
    public EnricherManager getEnricherManager() { return enricherManager; }

    /**
     * Returns Broadcaster which sends the event data to one or more sinks
     *
     * @return Returns the broadcaster
     */
    public Broadcastable getBroadcaster() {
        return broadcaster;
    }
}
