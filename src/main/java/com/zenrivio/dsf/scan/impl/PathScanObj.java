package com.zenrivio.dsf.scan.impl;

import android.content.Context;

/**
 * A file named by a path, as a real-time file scan reports it.
 */
public class PathScanObj extends FileScanObj {
    public PathScanObj(Context context, String path) {
        super(path);
    }
}
