/*
 * Answers scan-manager queries with the policies and scanners to use for a category. lookupThreats
 * returns the same two trust policies whatever the category. lookupEntries always returns an
 * McsScanner configured from stored preferences. It adds a CloudAppScanner only when cloud
 * scanning is enabled and the category is "OasScanApp".
 */
package com.zenrivio.vsmandroid;

import android.content.Context;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanPolicy;
import com.zenrivio.dsf.scan.impl.CloudAppScanner;
import com.zenrivio.dsf.scan.impl.McsScanner;
import com.zenrivio.utils.TrustAppPolicy;
import com.zenrivio.utils.TrustFilePolicy;
import com.zenrivio.vsm.config.Settings2;
import com.zenrivio.vsm.sdk.ScanEventMgr;
import com.zenrivio.vsm.storage.PrefStorage;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ScanStrategyProvider implements ScanEventMgr.ThreatQuery {
    private Context context = null;
    public ScanStrategyProvider(Context context) {
        // Keeps the application context so the provider holds no activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public List<ScanPolicy> lookupThreats(String category) {
        // The category is ignored. The list starts with capacity 1 and grows to hold both
        // policies.
        ArrayList<ScanPolicy> policies = new ArrayList<ScanPolicy>(1); 
        policies.add(new TrustAppPolicy(context));
        policies.add(new TrustFilePolicy(context));        
        return policies;
    }

    @Override
    public List<ObjectScanner> lookupEntries(String category) {
        LinkedList<ObjectScanner> ret = new LinkedList<ObjectScanner>();
        
        McsScanner scanner = new McsScanner(context);
        // Clean detection defaults to off and silent detection defaults to on when no preference
        // is stored.
        scanner.setCleanDetectionEnabled(PrefStorage.getBoolean(this.context, "enable_mcs_clean_detection", false));
        scanner.setSilentDetectionEnabled(PrefStorage.getBoolean(this.context, "enable_mcs_silent_detection", true));
        ret.add(scanner);
        
        if (Settings2.getInstance(this.context).isCloudScanEnabled()) {
            // Compares against the constant only after a null check, so a null category just skips
            // the cloud scanner.
            if (category != null && category.equals("OasScanApp")) {
                Log2.debug("OasScanStrategy", "Add cloud app scanner.");
                ret.add(new CloudAppScanner(this.context));
            }
        }
        return ret;
    }

}
