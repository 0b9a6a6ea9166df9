package com.zenrivio.cleaner.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the package added and removed broadcasts to the app usage manager. An update (a removal
 * followed by an addition of the same package) is not a change.
 */
class AppUsageReceiver extends BroadcastReceiver {
    private final AppUsageManager manager;

    AppUsageReceiver(AppUsageManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() == null || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            return;
        }
        String pkg = intent.getData().getSchemeSpecificPart();
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            manager.queueAppAdded(pkg);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            manager.queueAppRemoved(pkg);
        }
    }
}
