package com.zenrivio.dsf.scan.impl;

import android.content.Context;

import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanResult;

/**
 * The cloud app scanner of device scans; a manual scan looks every app up again.
 */
public class OasScanner extends CloudAppScanner {
    private boolean manualScan = false;

    public OasScanner(Context context) {
        super(context);
    }

    public void setManualScan(boolean manual) {
        manualScan = manual;
    }

    @Override
    public String getName() {
        return "OasScanner";
    }

    @Override
    public ScanResult scan(ScanObj obj) {
        if (manualScan) {
            obj.setAttribute("CloudAppScanner.Force", Boolean.TRUE);
        }
        return super.scan(obj);
    }
}
