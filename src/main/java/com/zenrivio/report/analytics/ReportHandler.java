package com.zenrivio.report.analytics;

import com.zenrivio.report.Report;

/**
 * Turns a report of one name into an analytics event.
 */
interface ReportHandler {
    void handle(Report report);
}
