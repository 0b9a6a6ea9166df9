package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.os.Environment;

/**
 * The files of the shared (media) storage.
 */
public class MediaEnumerator extends FileEnumerator {
    public MediaEnumerator(Context context) {
        super(context, Environment.getExternalStorageDirectory().getPath());
    }
}
