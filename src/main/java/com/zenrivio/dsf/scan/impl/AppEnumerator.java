package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ObjectEnumerator;

import java.util.List;

/**
 * The installed apps, or the listed packages among them.
 */
public class AppEnumerator extends ObjectEnumerator {
    private final Context context;
    private final List<String> packages;
    private final boolean forceCloudScan;

    /**
     * @param forceCloudScan asks the cloud scanner to look up every app again.
     */
    public AppEnumerator(Context context, boolean forceCloudScan) {
        this.context = context.getApplicationContext();
        this.packages = null;
        this.forceCloudScan = forceCloudScan;
    }

    public AppEnumerator(Context context, List<String> packages) {
        this.context = context.getApplicationContext();
        this.packages = packages;
        this.forceCloudScan = false;
    }

    @Override
    public String getContentType() {
        return ContentType.APP.getTypeString();
    }

    @Override
    public boolean enumerate(Visitor visitor) {
        PackageManager pm = context.getPackageManager();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            if (packages != null && !packages.contains(info.packageName)) {
                continue;
            }
            AppScanObj obj = new AppScanObj(context, info.packageName, info);
            if (forceCloudScan) {
                obj.setAttribute("CloudAppScanner.Force", Boolean.TRUE);
            }
            if (!visitor.visit(obj)) {
                return false;
            }
        }
        return true;
    }
}
