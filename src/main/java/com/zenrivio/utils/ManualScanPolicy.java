package com.zenrivio.utils;

import android.content.Context;

import com.zenrivio.dsf.scan.core.ScanResult;
import com.zenrivio.dsf.scan.impl.CloudAppScanner;

/**
 * The app policy of on-demand scans that lets the cloud prevail: an app the cloud scanner found
 * clean is clean, whatever the local engine found. Otherwise it decides as TrustAppPolicy.
 */
public class ManualScanPolicy extends TrustAppPolicy {
    public ManualScanPolicy(Context context) {
        super(context);
    }

    private static boolean cleanByCloud(ScanResult r) {
        return r != null && r.getScanner() instanceof CloudAppScanner && !r.hasThreats();
    }

    @Override
    public ScanResult select(ScanResult obj1, ScanResult obj2) {
        if (cleanByCloud(obj1)) {
            return obj1;
        }
        if (cleanByCloud(obj2)) {
            return obj2;
        }
        return super.select(obj1, obj2);
    }
}
