package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.threat.ActivityResultBroker;

/**
 * An installed app: id = package name, path = its APK.
 */
public class AppScanObj extends ScanObj {
    private final Context context;
    private final String label;

    public AppScanObj(Context context, String packageName) {
        this(context, packageName, appInfo(context, packageName));
    }

    AppScanObj(Context context, String packageName, ApplicationInfo info) {
        super(ContentType.APP.getTypeString(), packageName, (info == null) ? null : info.sourceDir);
        this.context = context.getApplicationContext();
        CharSequence l = (info == null) ? null : info.loadLabel(context.getPackageManager());
        this.label = (l == null) ? packageName : l.toString();
    }

    private static ApplicationInfo appInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getName() {
        return label;
    }

    /**
     * Asks the system to uninstall the app, through the given activity when there is one.
     */
    @Override
    public boolean delete(Object data) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + getId()));
        if (data != null) {
            ActivityResultBroker.getInstance().startActivityForResult(data, intent, null);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        return true;
    }
}
