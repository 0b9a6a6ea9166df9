package com.zenrivio.report;

/**
 * {@link ReportManager2} under its other name, with its calls under their other names.
 */
public interface ReportManager extends ReportManager2 {
    default boolean isAvailable() {
        return isAvailable2();
    }

    default void report(Report report) {
        report2(report);
    }

    /** The report builder, reached as ReportManager.ReportBuilder. */
    abstract class ReportBuilder extends com.zenrivio.report.builder.ReportBuilder {
    }
}
