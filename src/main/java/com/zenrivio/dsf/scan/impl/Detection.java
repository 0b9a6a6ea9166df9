package com.zenrivio.dsf.scan.impl;

import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.Threat;

/**
 * A detection a scanner leaves on the object (attribute "&lt;scanner&gt;.Detected.Obj") for the
 * infection report.
 */
public class Detection {
    public final ScanObj obj;
    public final Threat threat;
    /**
     * Where the verdict came from: "mcs" (local engine) or "cloud".
     */
    public final String source;

    public Detection(ScanObj obj, Threat threat, String source) {
        this.obj = obj;
        this.threat = threat;
        this.source = source;
    }
}
