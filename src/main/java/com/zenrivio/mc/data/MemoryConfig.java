package com.zenrivio.mc.data;

import android.content.Context;

/**
 * The memory cleaner's settings, read where the memory status is rated.
 */
public class MemoryConfig extends McStorage {
    public MemoryConfig(Context context) {
        super(context);
    }
}
