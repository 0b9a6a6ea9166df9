package com.elmetor.analytics.framework.enrichment;

import com.elmetor.analytics.framework.broadcast.DataSource;

/**
 * Interface for enrichable events
 * User uses user defiend enrichers to enrich attributes with the event.
 */
public interface EnrichableEvent extends DataSource {
}
