package com.zenrivio.sc.storage;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

/**
 * The used share of the data storage.
 */
public final class StorageUsage {
    private StorageUsage() {
    }

    public static int getUsedPercent(Context context) {
        StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
        long total = fs.getTotalBytes();
        return total > 0 ? (int) ((total - fs.getAvailableBytes()) * 100 / total) : 0;
    }
}
