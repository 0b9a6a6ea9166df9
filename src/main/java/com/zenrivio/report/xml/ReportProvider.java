package com.zenrivio.report.xml;

import com.zenrivio.report.Report;

/**
 * Gives one report of the instrumentation XML (e.g. the "inst" report of the engagement counters).
 */
public interface ReportProvider {

    Report createReport();
}
