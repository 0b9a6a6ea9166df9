package com.zenrivio.scanreport;

/**
 * Pending events are deduplicated with contains, so equals on each implementation decides what
 * counts as a duplicate.
 */
public interface ReportEvent {
    // Marker interface for events queued by EventReportManager.
}
