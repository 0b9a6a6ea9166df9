/*
 * Acts as a package verification agent. When available, it registers with AppPreinstallReceiver.
 * Each ACTION_PACKAGE_NEEDS_VERIFICATION broadcast starts a VerificationThread, which reads the
 * APK path and verification id, parses the archive, asks every observer, and reports allow or
 * reject to PackageManager before notifying the observers. Observers live in a SortedItemStore
 * with a priority. Availability needs the verification-agent permission on this package plus an
 * enabled SystemProviderConfig, and isAvailable rechecks the config.
 */
package com.zenrivio.systemprovider.pkginstall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.collect.SortedItemStore;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.capability.applicationsecurity.ApplicationSecurityCapability;

/**
 * SystemApplication SecurityProvider class, which complies with
 * ApplicationSecurityCapability
 */
public class SystemApplicationSecurityProvider
            implements ApplicationSecurityCapability,
                    AppPreinstallReceiver.PreinstallListener {

    /**
     * Verification thread used to query pre-installation components.
     */
    @SuppressLint("InlinedApi")
    private class VerificationThread extends Thread {

        /**
         * The broadcast being verified: its data string gives the package name and APK path, and
         * an extra gives the verification id.
         */
        private final Intent intent;

        public VerificationThread(final Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            // The stripped name is used only for the emptiness check below.
            String packageName = stripPackagePrefix(intent.getDataString());
            if (Log2.isLoggable("SystemApplicationSecruityProvider", Log.DEBUG)) {
                Log2.debug("SystemApplicationSecruityProvider",
                        "Intent's package name: " + packageName);
            }
            if (TextUtils.isEmpty(packageName)) {
                // If we don't have a valid package name, simply return.
                return;
            }

            String apkFilePath = intent.getDataString();
            if (apkFilePath.startsWith("file://")) {
                apkFilePath = apkFilePath.substring("file://".length());
            }
            // This is -1 when the extra is missing, and it is still passed to
            // verifyPendingInstall.
            final int pendingId = intent.getIntExtra(PackageManager.EXTRA_VERIFICATION_ID, -1);

            if (Log2.isLoggable("SystemApplicationSecruityProvider", Log.DEBUG)) {
                Log2.debug("SystemApplicationSecruityProvider", "Get pendingId: " + pendingId);
            }

            // Stays null if parsing throws; observers then receive a null ApplicationInfo.
            PackageInfo pkgInfo = null;
            try {
                PackageManager mPackageManager = context.getPackageManager();
                pkgInfo = mPackageManager.getPackageArchiveInfo(apkFilePath, 0);
            } catch (Exception e) {
                if (Log2.isLoggable("SystemApplicationSecruityProvider", Log.DEBUG)) {
                    Log2.debug("SystemApplicationSecruityProvider",
                            "Error in getting pkgInfo",
                            e);
                }
            }

            if (Log2.isLoggable("SystemApplicationSecruityProvider", Log.DEBUG)) {
                Log2.debug("SystemApplicationSecruityProvider",
                        "mObservers size: " + observers.size());
            }

            // Every observer is asked, in the store's order; verifyPendingInstall is then called
            // once with the combined verdict, and any rejection rejects the install.
            boolean allow = true;
            for (ApplicationSecurityCapability.ObserverEntry ob : observers.getItems()) {
                if (!ob.observer.allowInstall(apkFilePath,
                        pkgInfo != null ? pkgInfo.applicationInfo : null)) {
                    allow = false;
                }
            }
            // The verdict is reported before the onInstallVerified callbacks run, so the install
            // decision does not wait on them.
            setPendingInstallResult(pendingId, allow ? PackageManager.VERIFICATION_ALLOW
                    : PackageManager.VERIFICATION_REJECT);

            // Every observer is notified, whatever the verdict.
            for (ApplicationSecurityCapability.ObserverEntry ob : observers.getItems()) {
                ob.observer.onInstallVerified(apkFilePath,
                        pkgInfo != null ? pkgInfo.applicationInfo : null);
            }
        }

    }

    /**
     * Debug tag.
     */
    private static final String TAG = "SystemApplicationSecruityProvider";

    /**
     * Whether provider is available.
     */
    private final boolean available;

    private Context context = null;

    /**
     * Priority-ordered observers; both loops in VerificationThread iterate in the store's order.
     */
    private final SortedItemStore<ApplicationSecurityCapability.ObserverEntry> observers = new SortedItemStore<ApplicationSecurityCapability.ObserverEntry>();

    /**
     * Constructor.
     *
     * @param context
     *          Context using this provider.
     */
    public SystemApplicationSecurityProvider(Context context) {
        this.context = context;
        // Computed once. The listener is registered only if this is true, so an unavailable
        // provider gets no broadcasts even if the config is enabled later.
        available = isPermissionGranted(this.context.getPackageName(),
                "android.permission.PACKAGE_VERIFICATION_AGENT")
                && com.zenrivio.systemprovider.storage.SystemProviderConfig
                        .getInstance(this.context).isEnabled();
        Log2.debug(TAG, "mAvailable: " + available);
        if (available) {
            AppPreinstallReceiver.addListener(this);
        }
    }

    /**
     * Constructor.
     *
     * @param context
     *        Context using this provider.
     * @param attrs
     *        Attributes to create the object.
     */
    public SystemApplicationSecurityProvider(Context context,
            AttributeSet attrs) {
        // attrs is ignored.
        this(context);
    }

    /**
     * s must be non-null; a string without the prefix is returned unchanged.
     */
    private String stripPackagePrefix(String s) {
        if (s.startsWith("package:")) {
            return s.substring("package:".length());
        } else {
            return s;
        }
    }

    @SuppressLint({"NewApi", "InlinedApi"})
    private void setPendingInstallResult(int pendingId, int verificationCode) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                pm.verifyPendingInstall(pendingId, verificationCode);
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG,
                            "Set pendingId: " + pendingId + ", preinstall scan: "
                                    + verificationCode);
                }
            }
        } catch (final Exception e) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, e.getMessage());
            }
        }
    }

    /**
     * Checks for package permission.
     */
    private boolean isPermissionGranted(String pkgName, String permission) {
        boolean bRet = false;
        PackageManager mPackageManager = context.getPackageManager();
        if (mPackageManager != null) {
            int status = mPackageManager.checkPermission(permission, pkgName);
            bRet = (status == PackageManager.PERMISSION_GRANTED);
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "isPermissonGranted() to " + pkgName + " return: " + bRet);
            }
        }
        return bRet;
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onReceive(final Context context, final Intent new_intent) {
        // Other actions are ignored. Each verification runs on its own thread, so the broadcast
        // handler returns at once.
        if (new_intent != null
                && new_intent.getAction().equals(Intent.ACTION_PACKAGE_NEEDS_VERIFICATION)) {
            new VerificationThread(new_intent).start();
        }
    }

    /**
     * Entries are matched by observer identity.
     */
    @Override
    public void removeObserver(final ApplicationSecurityCapability.Observer r) {
        if (r != null) {
            synchronized (observers) {
                Iterable<ApplicationSecurityCapability.ObserverEntry> collectionsObservers = observers
                        .getItems();
                for (ApplicationSecurityCapability.ObserverEntry ob : collectionsObservers) {
                    if (ob.observer == r) {
                        observers.remove(r);
                    }
                }
            }
        }
    }

    @Override
    public void addObserver(final ApplicationSecurityCapability.Observer r, final int priority) {
        if (r != null) {
            final ApplicationSecurityCapability.ObserverEntry observer = new ApplicationSecurityCapability.ObserverEntry(
                    r,
                    priority);
            // Duplicates are not checked here, so adding the same observer twice gives two
            // entries.
            observers.add(observer);
        }
    }

    @Override
    public boolean isAvailable() {
        // Both the construction-time availability and the current config must hold.
        return available && com.zenrivio.systemprovider.storage.SystemProviderConfig.getInstance(context).isEnabled();
    }
    
    @Override
    public String getName() {
        return "mfe:AppPreInstallationMonitorCapability";
    }    
}
