package com.zenrivio.data.manager;

import android.content.Context;

import com.zenrivio.data.db.UsageDatabase;

/**
 * Reads the stored mobile data usage.
 */
public class DataUsageManager {
    public static class Usage {
        public long totalUsage;
    }

    private static DataUsageManager instance;
    private final Context context;
    private final UsageDatabase db;

    private DataUsageManager(Context context) {
        this.context = context.getApplicationContext();
        db = new UsageDatabase(context);
    }

    public static synchronized DataUsageManager getInstance(Context context) {
        // One instance per application: a new application (a new test) gets its own.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DataUsageManager(context);
        }
        return instance;
    }

    /** The package's usage from start (inclusive) to end (exclusive), dates as yyyy-MM-dd. */
    public Usage getUsage(String pkg, String start, String end) {
        Usage u = new Usage();
        u.totalUsage = db.readUsage(pkg, start, end);
        return u;
    }
}
