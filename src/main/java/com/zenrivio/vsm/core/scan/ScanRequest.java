/*
 * Extends the SDK scan request with a feature name and an async flag, both fixed at construction.
 */
package com.zenrivio.vsm.core.scan;

import com.zenrivio.dsf.scan.core.ObjectEnumerator;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanPolicy;

import java.util.LinkedList;

/**
 * Scan request from on-access scanner
 *
 */
public class ScanRequest extends com.zenrivio.vsm.sdk.ScanMgr.ScanRequest {

    public final boolean async;
    public final String name;

    /**
     * Enumerables, scanners and targets go to the SDK base. The boot and insertion scanners pass
     * null enumerables and false for async.
     */
    public ScanRequest(String name, LinkedList<ScanPolicy> enumerables,
            LinkedList<ObjectScanner> scanners, LinkedList<ObjectEnumerator> targets, boolean async) {
        super(enumerables, scanners, targets);
        this.name = name;
        this.async = async;
    }
}
