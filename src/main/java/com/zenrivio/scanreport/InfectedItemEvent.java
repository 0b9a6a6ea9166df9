package com.zenrivio.scanreport;

import android.content.Context;

import com.zenrivio.dsf.scan.core.Threat;

/**
 * An infected item reported to the listeners: its path.
 */
public class InfectedItemEvent implements ReportEvent {
    public final String path;

    public InfectedItemEvent(Context context, Threat threat) {
        path = threat.getPath();
    }
}
