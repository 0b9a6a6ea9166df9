/*
 * Entry point for sending a report and for asking whether any sink can take one.
 */
package com.zenrivio.report;

public interface ReportManager2 {
    void report2(Report report);
    boolean isAvailable2();
}
