package com.zenrivio.dsf.scan.impl;

import android.content.Context;

import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans with the primary scanners and, for an object they find clean, with the secondary ones.
 */
public class ContentScanner extends ObjectScanner {
    private List<ObjectScanner> primary = new ArrayList<ObjectScanner>();
    private List<ObjectScanner> secondary = new ArrayList<ObjectScanner>();

    public ContentScanner(Context context) {
    }

    public void setPrimaryPolicy(List<ObjectScanner> scanners) {
        primary = (scanners == null) ? new ArrayList<ObjectScanner>() : scanners;
    }

    public void setSecondaryPolicy(List<ObjectScanner> scanners) {
        secondary = (scanners == null) ? new ArrayList<ObjectScanner>() : scanners;
    }

    @Override
    public String getName() {
        return "ContentScanner";
    }

    @Override
    public boolean isSupported(String contentType) {
        for (ObjectScanner s : primary) {
            if (s.isSupported(contentType)) {
                return true;
            }
        }
        for (ObjectScanner s : secondary) {
            if (s.isSupported(contentType)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ScanResult scan(ScanObj obj) {
        ScanResult r = scanWith(primary, obj, null);
        return (r != null && r.hasThreats()) ? r : scanWith(secondary, obj, r);
    }

    private ScanResult scanWith(List<ObjectScanner> scanners, ScanObj obj, ScanResult clean) {
        for (ObjectScanner s : scanners) {
            if (!s.isSupported(obj.getContentType())) {
                continue;
            }
            ScanResult r = s.scan(obj);
            if (r != null && r.hasThreats()) {
                return r;
            }
            if (r != null) {
                clean = r;
            }
        }
        return clean;
    }

    @Override
    public void onStart() {
        for (ObjectScanner s : primary) {
            s.onStart();
        }
        for (ObjectScanner s : secondary) {
            s.onStart();
        }
    }

    @Override
    public void onFinish() {
        for (ObjectScanner s : primary) {
            s.onFinish();
        }
        for (ObjectScanner s : secondary) {
            s.onFinish();
        }
    }
}
