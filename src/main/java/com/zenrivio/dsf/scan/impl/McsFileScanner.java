package com.zenrivio.dsf.scan.impl;

import android.content.Context;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanResult;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The engine's file scanner for real-time scans; it remembers the paths it scanned.
 */
public class McsFileScanner extends McsScanner {
    private static McsFileScanner instance = null;
    private final Set<String> scannedPaths = Collections.synchronizedSet(new HashSet<String>());

    private McsFileScanner(Context context) {
        super(context);
    }

    public static synchronized McsFileScanner getInstance(Context context) {
        if (instance == null) {
            instance = new McsFileScanner(context);
        }
        return instance;
    }

    @Override
    public boolean isSupported(String contentType) {
        return ContentType.FILE.getTypeString().equals(contentType);
    }

    @Override
    public ScanResult scan(ScanObj obj) {
        scannedPaths.add(obj.getPath());
        return super.scan(obj);
    }

    /**
     * The paths scanned since the last call.
     */
    public Set<String> getScannedPaths() {
        synchronized (scannedPaths) {
            Set<String> copy = new HashSet<String>(scannedPaths);
            scannedPaths.clear();
            return copy;
        }
    }
}
