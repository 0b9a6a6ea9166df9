package com.zenrivio.vsm.core.scan;

import com.zenrivio.dsf.scan.core.ObjectScanner;

import java.util.List;

/**
 * The scanners an on-access scan uses: the primary ones first, the secondary ones for what they
 * find clean.
 */
public class ScanPolicy {
    public final List<ObjectScanner> primary;
    public final List<ObjectScanner> secondary;

    public ScanPolicy(List<ObjectScanner> primary, List<ObjectScanner> secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }
}
