package com.zenrivio.dsf.scan.core;

/**
 * A single target of a real-time scan, named by its path.
 */
public abstract class ScanTarget extends ObjectEnumerator {
    public abstract String getPath();

    /**
     * The description given to listeners when the scan of this target starts and finishes.
     */
    public String getAttrInfo() {
        return getPath();
    }
}
