package com.zenrivio.report;

import java.util.Collection;

/**
 * Hands the reports to the channels.
 */
public interface ReportDispatcher {
    void initAll(Collection<ReportChannel> channels);

    void reportAll(Collection<ReportChannel> channels, Report report);

    boolean isAnyAvailable(Collection<ReportChannel> channels);
}
