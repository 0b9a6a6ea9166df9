package com.elmetor.analytics.framework;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.analytics.framework.broadcast.DataSource;
import com.elmetor.analytics.framework.enrichment.EnrichableEvent;
import com.elmetor.analytics.framework.enrichment.EnricherManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 *
 * This is the base class for all AFcollect library events. <p></p>
 * It supports selective enrichment of attributes and the dispatching
 * of triggered events to multiple destinations.
 *
 */
public abstract class BaseEvent implements DataSource, EnrichableEvent {

    private final Map<String, String> data = new HashMap<>();
    /**
     * Cleared after the first handled finish, so later calls return false and the event is never
     * broadcast twice.
     */
    private boolean pending = true;
    protected Context context = null;
    protected final Map<String, Set<String>> enrichmentData = new HashMap<>();
    /**
     * Captured once at construction, so an event created before AnalyticsContext.initialize keeps
     * a null manager and is never enriched.
     */
    private final EnricherManager enricherManager;


    protected BaseEvent(){
        enricherManager = loadEnricherManager();
    }

    /**
     * Class Constructor with given context
     *
     * @param context Application context
     *
     * @deprecated It is replaced with no argument constructor, context is not required as AnalyticsContext is singleton and holds context
     *
     */
    @Deprecated
    protected BaseEvent(Context context){
        this.context = context;
        enricherManager = loadEnricherManager();
    }


    private void enrich(){
        if (this.enricherManager != null) {
            // Enrichers run only when a subclass has requested at least one key through
            // getEnrichmentData.
            if (this.enrichmentData != null && this.enrichmentData.size() > 0) {
                this.enricherManager.enrich(this);
            }
        }
    }

    protected EnricherManager loadEnricherManager() { return AnalyticsContext.getInstance().getEnricherManager(); }

    /**
     * Adds key and value attribute to telemetry, empty or null key and null values are ignored.
     *
     * @param key Telemetry attribute key
     * @param value Telemetry attribute value
     * @return Return Telemetry object itself
     */
    protected BaseEvent add(String key, String value) {
        // A repeated key replaces the earlier value; an empty value string is kept.
        if ((!TextUtils.isEmpty(key)) && value != null) {
            this.data.put(key, value);
        }

        return this;
    }

    /**
     * Enriches the event and broadcasts its data, at most once per event
     *
     * @return Return true once the event has been handled, false if it was already finished or has no data
     */
    public boolean finish() {
        boolean result = false;

        if (pending) {
            AnalyticsContext analyticsContext = AnalyticsContext.getInstance();
            boolean enabled = analyticsContext.isEnabled();
            // When analytics is disabled the event is still marked handled and true is returned,
            // with no enrichment or broadcast.
            if (enabled) {
                enrich();

                // An event with no attributes even after enrichment stays pending, so finish can
                // be called again later.
                if (data.size() <= 0) {
                    return result;
                }

                // The broadcast result is not checked; true is returned even if a sink fails.
                analyticsContext.getBroadcaster().broadcast(this);
            }

            result = true;
            pending = false;
        }

        return result;
    }

    @Override
    public Map<String, String> getData() {
        return this.data;
    }

    public Set<String> getEnrichmentData(String key) {
        // The set is created on first request, so asking for a key also registers it for
        // enrichment; callers add to the returned set directly.
        if (!this.enrichmentData.containsKey(key)) {
            this.enrichmentData.put(key, new HashSet<String>());
        }

        return this.enrichmentData.get(key);
    }

}
