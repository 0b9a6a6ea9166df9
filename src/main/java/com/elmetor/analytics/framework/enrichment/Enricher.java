/*
 * One unit that adds attributes to an event and reports success.
 */
package com.elmetor.analytics.framework.enrichment;

public interface Enricher {
    boolean enrich(EnrichableEvent enrichableEvent);
}
