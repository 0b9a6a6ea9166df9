/*
 * Lets the base ScanResultPolicy choose between two scan results, then drops a FILE winner whose
 * scan object id is already in the ThreatStoreImpl store.
 */
package com.zenrivio.utils;

import android.content.Context;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ScanResult;
import com.zenrivio.dsf.scan.core.ScanResultPolicy;
import com.zenrivio.vsm.sdk.ThreatStoreImpl;

public class TrustFilePolicy extends ScanResultPolicy {

    private final String policyName = "TrustFilePolicy";
    protected final Context appContext;
    public TrustFilePolicy(Context context){
        appContext = context.getApplicationContext();
    }
    @Override
    public ScanResult select(ScanResult obj1, ScanResult obj2) {
        ScanResult winner = super.select(obj1, obj2);

        // Winners of other content types, and a null winner, pass through unchanged.
        if (winner != null && winner.getContentType().equals(ContentType.FILE.getTypeString())) {
            final String hash = winner.getScanObject().getId();
            final ThreatStoreImpl containmentDb = ThreatStoreImpl.getInstance(appContext);

            // A stored id makes select return null, so the file is not reported as a result again.
            if (containmentDb.contains(hash)) {
                winner = null;
            }
        }

        return winner;
    }

    @Override
    public String getContentType() {
        return ContentType.FILE.getTypeString();
    }
}
