package com.zenrivio.report.analytics;

/**
 * Defaults of the "report.analytics" storage.
 */
final class AnalyticsDefaults {
    static final boolean ENABLED = true;

    private AnalyticsDefaults() {}
}
