package com.zenrivio.vsm;

import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ThreatManager;
import com.zenrivio.vsm.sdk.VsmThreatMgr;

import java.util.Collections;
import java.util.List;

/**
 * While PUP scanning is off, drops potentially unwanted programs from the threat list as they
 * are reported. Registered under getKey(), so VsmThreatMgr.removeByKey takes it away again.
 */
public class PupThreatFilter implements VsmThreatMgr.ThreatEventCallback {

    public static String getKey() {
        return "PupThreatFilter";
    }

    static boolean isPup(Threat threat) {
        Threat.Type t = threat.getType();
        return t == Threat.Type.PUP || t == Threat.Type.PUP_ADWARE || t == Threat.Type.PUP_SPYWARE;
    }

    @Override
    public void onThreatAdded(Threat threat) {
        if (isPup(threat)) {
            ThreatManager.getInstance().resolveThreat(threat, 0);
        }
    }

    @Override
    public void onThreatReplaced(Threat oldThreat, Threat newThreat) {
        onThreatAdded(newThreat);
    }

    @Override
    public void onThreatRemoved(Threat threat) {
    }

    @Override
    public List<String> getKeys() {
        return Collections.singletonList(getKey());
    }
}
