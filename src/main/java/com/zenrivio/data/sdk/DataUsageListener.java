package com.zenrivio.data.sdk;

public interface DataUsageListener {
    /** Mobile bytes used since the last report, on the given yyyy-MM-dd date. */
    void onDataUsageChanged(String date, long usage);
}
