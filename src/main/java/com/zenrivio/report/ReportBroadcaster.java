/*
 * Default dispatcher that passes each call on to every channel in the collection, in iteration
 * order.
 */
package com.zenrivio.report;

import android.content.Context;

import java.util.Collection;

public class ReportBroadcaster implements ReportDispatcher {
    protected final Context context;

    public ReportBroadcaster(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void initAll(Collection<ReportChannel> channels) {
        for (ReportChannel channel : channels) {
            channel.init();
        }
    }

    @Override
    public void reportAll(Collection<ReportChannel> channels, Report report) {
        for (ReportChannel channel : channels) {
            // Unavailable channels are skipped here, and AdaptableReportChannel also checks
            // availability again inside report.
            if (channel.isAvailable()) {
                channel.report(report);
            }
        }
    }

    @Override
    public boolean isAnyAvailable(Collection<ReportChannel> channels) {
        for (ReportChannel channel : channels) {
            // Stops at the first available channel, so isAvailable is not called on the channels
            // after it. An empty collection gives false.
            if (channel.isAvailable()) {
                return true;
            }
        }

        return false;
    }
}
