package com.zenrivio.dsf.scan.impl;

import android.content.Context;

import java.util.List;

/**
 * The files under the paths an on-access scan was asked to cover (boot, media mount).
 */
public class PathTargetEnumerator extends FileEnumerator {
    public PathTargetEnumerator(Context context, List<String> paths) {
        super(context, paths);
    }

    public PathTargetEnumerator(Context context, String path) {
        super(context, path);
    }
}
