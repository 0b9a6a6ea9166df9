package com.zenrivio.assistant.monitor;

import android.content.Context;

import com.zenrivio.floatingwindow.StatusManager;
import com.zenrivio.vsm.sdk.VirusScanManager;
import com.zenrivio.vsm.sdk.VsmThreatMgr;

import java.util.List;

/**
 * Threats found ("threat"): Risk while the virus scan holds threats (checked each minute) or the
 * threat list that the assistant handles is not empty, else Safe.
 */
public class ThreatStatusMonitor extends CheckUpManager.Monitor {
    private static volatile ThreatStatusMonitor instance = null;

    public ThreatStatusMonitor(Context context, int id) {
        super(context, id, "threat");
        instance = this;
    }

    /** The monitor the assistant made last. */
    public static ThreatStatusMonitor getInstance() {
        return instance;
    }

    @Override
    public String getFeatureId(Context context) {
        return "vsm";
    }

    @Override
    protected void onActivated() {
        CheckUpManager.getInstance(context).schedule(this, 60000L);
    }

    @Override
    void check() {
        VsmThreatMgr threats = (VsmThreatMgr) VirusScanManager.getInstance(context).getManager("sdk:ThreatMgr");
        if (threats != null) {
            onThreatsChanged(threats.getThreatKeys());
        }
    }

    /** The threats left after the user acted on them. */
    public void onThreatsChanged(List<?> threats) {
        if (isActive()) {
            setStatus(threats == null || threats.isEmpty() ? StatusManager.Status.Safe : StatusManager.Status.Risk);
        }
    }
}
