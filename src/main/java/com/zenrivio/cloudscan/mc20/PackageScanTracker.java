package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps whose cloud answer is due (replaced since their last lookup); they are looked up when
 * the network comes back.
 */
final class PackageScanTracker {
    private static PackageScanTracker instance = null;
    private final Context context;
    private final SharedPreferences pending;

    private PackageScanTracker(Context context) {
        this.context = context.getApplicationContext();
        pending = this.context.getSharedPreferences("cloudscan_pending", Context.MODE_PRIVATE);
    }

    static synchronized PackageScanTracker getInstance(Context context) {
        if (instance == null) {
            instance = new PackageScanTracker(context);
        }
        return instance;
    }

    void updatePackage(String packageName, AppInfo appInfo) {
        pending.edit().putString(packageName, appInfo.hash == null ? "" : appInfo.hash).commit();
    }

    void removePackage(String packageName) {
        pending.edit().remove(packageName).commit();
    }

    /**
     * Looks the due apps up once the network is there.
     */
    void onNetworkChanged() {
        if (!NetworkUtils.isNetworkConnected(context) || pending.getAll().isEmpty()) {
            return;
        }
        final List<String> packages = new ArrayList<String>(pending.getAll().keySet());
        try {
            CloudScanManager.getInstance(context).getScanner().scanPackages(packages,
                    new CloudScanner.ScanFlags(), new CloudScanner.ScanObserver() {
                        @Override
                        public void onResult(int type, String path, ScanResult2 result) {
                            removePackage(path);
                        }

                        @Override
                        public void onProgress(int code) {
                        }
                    });
        } catch (Exception e) {
            // the cloud scan is off; the apps stay due
        }
    }
}
