/*
 * Scans newly installed apps and clears app threats when a package is removed.
 * PackageBroadcastReceiver delivers each package intent to onPackageEvent. An added package, while
 * enabled2 is set, goes to sendPackageScan, which wraps it in a PackageScanTask and passes it to
 * the ScanEventMgr's scanPath. A removed package makes the SDK threat manager handle the threat
 * built from the app content type and package name, whether or not the module is enabled. start
 * and stop change both flags under this object's lock.
 */
package com.zenrivio.vsm.core.scan;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.scan.impl.DSFTarget;
import com.zenrivio.vsm.core.util.PackageLabelHelper;
import com.zenrivio.vsm.sdk.ScanEventMgr;
import com.zenrivio.vsm.sdk.VirusScanManager;
import com.zenrivio.vsm.sdk.VsmThreatMgr;
import com.zenrivio.vsm.sdk.receiver.PackageBroadcastReceiver;

/**
 * Package Scan Interceptor
 */
public class PackageScanner extends ScanModule implements PackageBroadcastReceiver.OnPackageEventListener {
    private static final String TAG = "OasPackageScan";

    /**
     * Mirrors enabled but is read and written only under this object's lock.
     */
    private boolean enabled2 = false;

    public PackageScanner(Context context, ScanEventMgr eventMgr) {
        super(context, eventMgr);
    }

    private void sendPackageScan(String packageName) {
        // Packages whose app info cannot be found are skipped. Found packages are queued at the
        // fixed priority 200.
        if(PackageLabelHelper.getAppInfo(context, packageName) != null) {
            DSFTarget target = new PackageScanTask(context, packageName);
            target.setPriority(200);
            scanManager.scanPath(getFeatureName(), target);
        }
    }

    @Override
    public void start() {
        synchronized (this) {
            // stop clears the flags but does not unregister the listener, so events still arrive
            // after stop; only the added-package branch checks enabled2.
            if (!enabled2) {
                PackageBroadcastReceiver.registerListener(this);
                enabled2 = true;
                enabled = true;

                Log2.debug(TAG, "PackageScan OAS enabled");
            }
        }
    }

    @Override
    public void onPackageEvent(Context context, Intent intent) {
        if ((intent != null)) {
            String action = intent.getAction();
            String packageName = PackageLabelHelper.parsePackageName(intent.getDataString());

            // Events with an empty package name or action are ignored.
            if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(action)) {
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "onReceive: action: " + action + ", pkgName: "
                        + packageName);
                }

                if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                    boolean bExec = false;
                    // The flag is read under the lock, but the scan happens outside it, so
                    // scanPath never runs while the lock is held.
                    synchronized (this) {
                        bExec = enabled2;
                    }
                    if (bExec) {
                        sendPackageScan(packageName);
                    }
                } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    VsmThreatMgr threatMgr = null;
                    boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

                    // Nothing happens if no threat manager is registered. The threat id combines
                    // the APP content type name with the package name.
                    threatMgr =(VsmThreatMgr) VirusScanManager.getInstance(context).getManager("sdk:ThreatMgr");
                    if(threatMgr != null) {
                        if (replacing) {
                            threatMgr.handleThreat(Threat.buildId(ContentType.APP.getTypeName(), packageName), Integer.MAX_VALUE);
                        } else {
                            threatMgr.handleThreat(Threat.buildId(ContentType.APP.getTypeName(), packageName), Integer.MAX_VALUE);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            enabled2 = false;
            enabled = false;
            Log2.debug(TAG, "PackageScan OAS disabled");
        }
    }

    @Override
    public String getFeatureName() {
        return "OasScanApp";
    }

    /**
     * Scan target for one installed package. The package name is both the base constructor
     * argument and the reported target name.
     */
    private static class PackageScanTask extends DSFTarget {
        private String packageName = null;

        public PackageScanTask(Context context, String packageName) {
            super(context, packageName);
            this.packageName = packageName;
        }

        @Override
        public String getTargetName() {
            return packageName;
        }

    }
}
