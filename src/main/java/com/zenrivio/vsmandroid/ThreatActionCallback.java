package com.zenrivio.vsmandroid;

import android.content.Context;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.vsm.sdk.VsmThreatMgr;

/**
 * A threat screen's callback for an action on the threat it shows.
 */
public abstract class ThreatActionCallback implements VsmThreatMgr.ThreatActionCallback {
    protected final Context context;
    protected final Threat threat;

    public ThreatActionCallback(Context context, Threat threat) {
        this.context = context;
        this.threat = threat;
    }

    /** Logs the result; the screen's own callback adds what it shows. */
    @Override
    public void onActionResult(String action, boolean result) {
        Log2.debug("ThreatActionCallback", action + " " + threat.getKey() + ": " + result);
    }
}
