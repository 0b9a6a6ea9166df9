/*
 * Static helpers that build named reports and send them through a ReportManagerDelegate. create
 * asks the subclass instance stored in the static field for a report and falls back to a
 * StrictReport when there is no instance or it returns null. Each reporting helper checks
 * isAvailable2 first, so no report is built when nothing can take it.
 */
package com.zenrivio.report.builder;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.StrictReport;

public abstract class ReportBuilder {

    /**
     * Null until a subclass assigns it. It is volatile so that create sees an assignment made on
     * another thread, and create reads it once into a local.
     */
    protected static volatile ReportBuilder instance = null;

    protected abstract Report newReport(String name);

    public final static Report create(String name) {
        final ReportBuilder builder = instance;
        Report report = null;
        if (builder != null) {
            report = builder.newReport(name);
        }
        return (report != null) ? report : new StrictReport(name);
    }

    public static final void reportAppLaunch(Context context) {
        // Each call builds a new delegate, which reuses the cached implementation once a lookup
        // has succeeded.
        ReportManager2 rm2 = new ReportManagerDelegate(context);
        if (rm2.isAvailable2()) {
            rm2.report2(create("app"));
        }
    }

    public static final void reportScreen(Context context, String screen, String feature, String trigger, Boolean needPermission, Boolean userInitiated) {
        ReportManager2 rm2 = new ReportManagerDelegate(context);
        if (rm2.isAvailable2()) {
            final Report report = create("screen");
            report.putField("screen", screen);
            report.putField("feature", feature);

            // The optional arguments are left out when null, while screen and feature are passed
            // to putField even when null.
            if (trigger != null)
                report.putField("trigger", trigger);

            if (needPermission != null)
                report.putField("needPermission", needPermission.toString());

            if (userInitiated != null)
                report.putField("userInitiated", userInitiated.toString());

            if (Log2.isLoggable("ReportBuilder", Log.DEBUG))
                Log2.debug("ReportBuilder", "Report screen: " + report.getField("screen"));

            rm2.report2(report);
        }
    }

    public static final void reportCampaign(Context context, String campaign, String source, String medium) {
        ReportManager2 rm2 = new ReportManagerDelegate(context);
        if (rm2.isAvailable2()) {
            final Report report = create("campaign");
            report.putField("campaign", campaign);
            // The campaign value is stored under both "campaign" and "name".
            report.putField("name", campaign);
            report.putField("source", source);
            report.putField("medium", medium);
            rm2.report2(report);
            // This is logged only after the report has been handed over, so nothing is logged when
            // reporting is unavailable.
            Log2.debug("REPORT", "reportCampaign");
        }
    }
}
