package com.zenrivio.scanreport;

import android.content.Context;

import com.zenrivio.dsf.scan.core.Threat;

/**
 * A threat reported to the listeners: when, its type and its name.
 */
public class ThreatEvent implements ReportEvent {
    public final long timestamp;
    public final String threatType;
    public final String threatName;

    public ThreatEvent(Context context, Threat threat) {
        timestamp = System.currentTimeMillis();
        threatType = threat.getType().getTypeString();
        threatName = threat.getName();
    }
}
