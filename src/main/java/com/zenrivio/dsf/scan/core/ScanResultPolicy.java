package com.zenrivio.dsf.scan.core;

/**
 * The base policy: a result with threats wins over one without, and the first wins a tie.
 */
public abstract class ScanResultPolicy implements ScanPolicy {
    @Override
    public ScanResult select(ScanResult obj1, ScanResult obj2) {
        if (obj1 == null || !obj1.hasThreats()) {
            return (obj2 != null && obj2.hasThreats()) ? obj2 : obj1;
        }
        return obj1;
    }
}
