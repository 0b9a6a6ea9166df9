/*
 * Forwards reporting calls to the ReportManager2 that the framework finds under "mfe.reporting".
 * The first one found is cached in a static field so later instances skip the lookup. When none is
 * found, report2 drops the report with a warning and isAvailable2 warns and returns false.
 */
package com.zenrivio.report;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.framework.FrameworkManager;

public final class ReportManagerDelegate implements ReportManager {
    private volatile static ReportManager2 implementation;

    /**
     * This field is set from the static cache before the constructor body runs, so the framework
     * lookup happens only while the cache is empty.
     */
    private ReportManager2 delegate = implementation;

    public ReportManagerDelegate(Context context) {
        if (delegate == null) {
            // A found item that is not a ReportManager2 throws ClassCastException at this cast.
            delegate = (ReportManager2)
                FrameworkManager
                    .getInstance(context)
                    .findItem("mfe.reporting");
            if (delegate != null) {
                implementation = delegate;
            }
            else {
                Log2.warn("ReportManagerDelegate", "Implementation not found.");
            }
        }
    }

    @Override
    public boolean isAvailable2() {
        if (delegate != null) {
            return delegate.isAvailable2();
        }

        Log2.warn("ReportManagerDelegate", "isAvailable() returing false.");
        return false;
    }

    @Override
    public void report2(Report report) {
        if (delegate != null) {
            delegate.report2(report);
        }
        else if (Log2.isLoggable("ReportManagerDelegate", Log.WARN)) {
            Log2.warn("ReportManagerDelegate", "report() dropped " + report);
        }
    }
}
