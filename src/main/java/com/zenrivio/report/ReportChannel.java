/*
 * Contract for a report sink: init prepares it, and isAvailable says whether report should be
 * called.
 */
package com.zenrivio.report;

public interface ReportChannel {
    void init();
    boolean isAvailable();
    void report(Report report);
}
