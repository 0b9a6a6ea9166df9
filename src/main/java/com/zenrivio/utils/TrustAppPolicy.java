/*
 * Selects between two scan results for apps, then suppresses results the user has trusted or
 * quarantined. If exactly one result contains a Ransomware threat, that result wins. Otherwise the
 * choice is left to the base ScanResultPolicy. An APP winner is dropped (null is returned) when
 * its scan object id is quarantined. It is also dropped when one of its threats qualifies as
 * trustable and the id is on the trusted list. Both managers are looked up through
 * VirusScanManager on each selection.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ScanResult;
import com.zenrivio.dsf.scan.core.ScanResultPolicy;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.vsm.sdk.ProtectionMgr;
import com.zenrivio.vsm.sdk.ScanQueue;
import com.zenrivio.vsm.sdk.VirusScanManager;

public class TrustAppPolicy extends ScanResultPolicy {
    private final String name = "TrustAppPolicy";
    protected final Context appContext;
    public TrustAppPolicy(Context context){
        appContext = context.getApplicationContext();
    }
    @Override
    public ScanResult select(ScanResult obj1, ScanResult obj2) {
        ScanResult winner = null;
        // A null result, or one with a null or empty threat array, counts as having no ransomware.
        boolean hasRansomware1 = (obj1!=null && obj1.getThreats()!=null && obj1.getThreats().length > 0)
              ? hasRansomware(obj1.getThreats())
              : false;
        boolean hasRansomware2 = (obj2!=null && obj2.getThreats()!=null && obj2.getThreats().length > 0)
              ? hasRansomware(obj2.getThreats())
              : false;
        if (Log2.isLoggable(name, Log.DEBUG))
            Log2.debug(name, "obj1 Has Ransom ? " + hasRansomware1 + " , obj2 Has Ransom ?"+ hasRansomware2);
        if (hasRansomware1 && !hasRansomware2) winner = obj1;
        else if (!hasRansomware1 && hasRansomware2) winner = obj2;
        else winner = super.select(obj1, obj2);
        if (winner != null &&
              winner.getContentType().equals(ContentType.APP.getTypeString())) {
            final Threat[] threats = winner.getThreats();
            // One qualifying threat is enough. The flag is never reset, so later threats can't
            // undo it.
            boolean canBeTrusted = false;
            if (threats!=null && threats.length > 0) {
                for (final Threat threat : threats) {
                    final String strCloudRating = threat.getMeta("ThreatMeta.McRepRating");
                    if (strCloudRating!=null) {
                        if (Log2.isLoggable(name, Log.DEBUG))
                            Log2.debug(name, "strCloudRating: " + strCloudRating);
                        try {
                            // A rating of 3 qualifies. Ratings that are present but non-numeric
                            // are ignored, and so are other numbers. A threat that has a rating is
                            // never judged by its type.
                            if (Integer.parseInt(strCloudRating)==3) {
                                canBeTrusted = true;
                            }
                        } catch (final NumberFormatException ex) { }
                    }
                    else {
                        if (Log2.isLoggable(name, Log.DEBUG))
                            Log2.debug(name, "getType: " + threat.getType().toString());
                        // Without a rating, only the PUP, PUP_ADWARE, PUP_SPYWARE and Suspicious
                        // types qualify. For example, a Trojan with no rating leaves the flag
                        // unchanged.
                        if (threat.getType()==com.zenrivio.dsf.scan.core.Threat.Type.PUP
                            || threat.getType()==com.zenrivio.dsf.scan.core.Threat.Type.PUP_ADWARE
                            || threat.getType()==com.zenrivio.dsf.scan.core.Threat.Type.PUP_SPYWARE
                            || threat.getType()==com.zenrivio.dsf.scan.core.Threat.Type.Suspicious) {
                            canBeTrusted = true;
                        }
                    }
                }
            }
            if (Log2.isLoggable(name, Log.DEBUG))
                Log2.debug(name, "canBeTrusted: " + canBeTrusted);
            final String hash = winner.getScanObject().getId();
            // The trusted list is only read here, so a trusted app stays trusted for later scans.
            final ScanQueue trustedThreatMgr = (ScanQueue) VirusScanManager.getInstance(appContext).getManager("sdk:TrustedThreatMgr");
            final ProtectionMgr quarantineMgr = (ProtectionMgr) VirusScanManager.getInstance(appContext).getManager("sdk:QuarantineMgr");
            
            // Drop the result when the app is trusted with a trustable threat or is quarantined
            if ((canBeTrusted && trustedThreatMgr.hasEntry(hash)) || quarantineMgr.isProtected(hash)) {
                winner = null;
            }
        }
        
        return winner;
    }
    @Override
    public String getContentType() {
        return ContentType.APP.getTypeString();
    }
    /**
     * Returns on the first Ransomware threat found. An empty array gives false.
     */
    private static boolean hasRansomware(Threat[] threats) {
        for (Threat threat : threats) {
            if (threat.getType() == Threat.Type.Ransomware) {
                return true;
            }
        }
        return false;
    }
}
