package com.zenrivio.mc.data;

import android.content.Context;

/**
 * The memory cleaner's settings, read where the last clean is shown.
 */
public class MemoryCleanData extends McStorage {
    public MemoryCleanData(Context context) {
        super(context);
    }
}
