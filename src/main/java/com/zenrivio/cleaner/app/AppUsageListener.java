package com.zenrivio.cleaner.app;

import java.util.List;

public interface AppUsageListener {
    void onAppsAdded(List<AppUsageInfo> apps);

    void onAppsRemoved(List<String> packageNames);
}
