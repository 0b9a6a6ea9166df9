/*
 * Shows a full-screen PIN lock view as an overlay window over the app that has come to the
 * foreground, and closes it when that app is unlocked. tryLock and onAppUnlocked post their work
 * to the UI thread. There, showLockScreen either creates and attaches a new view or refreshes the
 * attached one with a bundle from buildLockParams. The single lockView field is the state these
 * tasks and isUnlocked share. The window type depends on the SDK level and on overlay permission,
 * which is checked by reflection, and isExempt matches the top activity against a fixed set of
 * class names.
 */
package com.zenrivio.applock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.applock.app.AppLockViewImpl;
import com.zenrivio.applock.watch.AppLockStore;
import com.zenrivio.monitor.MonitorUtils;
import com.zenrivio.monitor.TopAppMonitor.TopAppState;
import com.zenrivio.pinmanager.AskPinView;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.utils.WindowManagerWrapper;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;

/**
 * Handle the UI aspect of applock by putting an overlay lock screen.
 *
 */
public class OverlayLockHelper implements AppLockHelper {

    /**
     * Fully qualified activity class names for which isExempt returns true, so no lock screen goes
     * over them; filled once in the static block and only read afterwards.
     */
    private static final HashSet<String> exemptActivities = new HashSet<String>();

    static {
        exemptActivities.add("com.ixsarix.activities.LockPhone");
        exemptActivities.add("com.ixsarix.activities.StopAlarm");
        exemptActivities.add("com.zenrivio.pinmanager.MainMenuPinActivity"); // never
                                                                          // lock
                                                                          // this
        exemptActivities.add("com.zenrivio.android.ui.BrowserToastNotification");
        exemptActivities.add("com.android.phone.InCallScreen");
        exemptActivities.add("com.ixsarix.activities.MugshotDialog");
        exemptActivities.add("com.ixsarix.activities.DummyActivity");
        exemptActivities.add("com.zenrivio.wifiprotection.OpenWifiQueryActivity");
    }

    /**
     * The one lock view this helper owns: it is reused while attached to a window and replaced
     * when null or detached; read and written on the UI thread by showLockScreen and
     * onAppUnlocked.
     */
    private AskPinView lockView = null;

    /**
     * Always the application context, so the helper never holds on to a short-lived activity or
     * service context.
     */
    protected final Context context;

    public OverlayLockHelper(Context context, AttributeSet attrs) {
        this.context = context.getApplicationContext();
    }

    @Override
    public AppLockStore getLockedAppSet() {
        // Returns the shared data set instance for this context rather than a per-helper copy.
        return AppLockDataSet.getInstance(context);
    }

    /**
     * Must run on the UI thread because it creates and attaches views; tryLock posts it there.
     */
    private void showLockScreen(final TopAppState topAppInfo) {

        // The wrapper receives the negation of shouldUseAppWindow, so on SDK above 24 without
        // overlay permission it gets false.
        WindowManagerWrapper mgr = new WindowManagerWrapper(context, !shouldUseAppWindow());

        // A new window is added only when there is no view yet or the previous one is no longer
        // attached; otherwise the attached view is just refreshed for the new top app.
        if ((lockView == null) || (lockView.getParent() == null)) {

            // TYPE_PHONE serves older platforms; from API 26 overlay windows must use
            // TYPE_APPLICATION_OVERLAY instead.
            int type = WindowManager.LayoutParams.TYPE_PHONE;

            if (Build.VERSION.SDK_INT >= 26) {
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }

            // The translucent status and navigation flags exist only from API 19, hence the
            // version check below.
            int flags = WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (Build.VERSION.SDK_INT >= 19) {
                flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
            }

            // On API 23 and later without overlay permission, this overrides both choices above
            // with TYPE_TOAST.
            if (PermissionUtil.isMarshmallowOrLater() && !canDrawOverlays()) {
                type = WindowManager.LayoutParams.TYPE_TOAST;
            }

            final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, type, flags, PixelFormat.OPAQUE);

            // Keeps the soft keyboard hidden when the lock window appears.
            lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;

            // Goes through the overridable factory so subclasses can supply a different lock view.
            lockView = createLockView(context);

            Log2.debug("SysViewAppLockHelper", "Adding lock screen to window Manager.");
            try {
                // The view is added hidden, then switched to portrait and re-laid out, and only
                // then given its state and made visible, so it never shows before orientation and
                // parameters are applied.
                mgr.addView(lockView, lp);
                lockView.setVisibility(View.GONE);
                lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                mgr.updateViewLayout(lockView, lp);
                lockView.restoreState(buildLockParams(topAppInfo));
                lockView.setVisibility(View.VISIBLE);
                Log2.debug("SysViewAppLockHelper", "Add lock view succeed.");
            } catch (Exception e) {
                // Any failure is logged and swallowed; lockView stays set but unattached, so the
                // next call sees a null parent and builds a fresh view.
                Log2.warn("SysViewAppLockHelper", e.getMessage(), e);
            }
        } else {
            // Already attached: only reloads the parameters for the new top app instead of adding
            // a second window.
            lockView.restoreState(buildLockParams(topAppInfo));
            Log2.debug("SysViewAppLockHelper", "Already locked, ignore to add view.");
        }
    }

    protected AskPinView createLockView(Context context) {
        // showLockScreen passes the field itself, so the argument and this.context are the same
        // application context.
        return new AppLockViewImpl(this.context);
    }

    @Override
    public void onAppUnlocked(String pkgName) {
        // close touches the view, so it is posted to the UI thread like the creation path.
        UiThread.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (lockView != null) {
                    lockView.close();
                }
            }
        });
    }

    @Override
    public boolean tryLock(final TopAppState topAppInfo) {

        // The lock is only posted here; true is returned at once, whether or not adding the view
        // later succeeds.
        UiThread.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showLockScreen(topAppInfo);
            }
        });

        return true;
    }

    /**
     * For example, SDK 26 without overlay permission gives true, while SDK 23 always gives false.
     */
    public boolean shouldUseAppWindow() {
        return Build.VERSION.SDK_INT > 24 && !canDrawOverlays();
    }

    @Override
    public boolean isUnlocked(TopAppState appInfo) {
        return (lockView != null) && (lockView.getParent() != null);
    }

    /**
     * Calls Settings.canDrawOverlays reflectively so the code still runs where the method is
     * absent; any exception, such as a missing method below API 23, yields false.
     */
    boolean canDrawOverlays() {
        boolean isAllowed = false;
        Method method = null;

        try {
            method = Settings.class.getMethod("canDrawOverlays", Context.class);
            // The method is static, so null is passed as the receiver.
            isAllowed = (Boolean) method.invoke(null, context.getApplicationContext());
        } catch (Exception e) {
            Log2.debug("canDrawOverlays", "exception:", e);
        }

        return isAllowed;
    }

    @Override
    public boolean isExempt(TopAppState appInfo) {
        String topActivity = MonitorUtils.getTopActivityName(context, appInfo,
                appInfo.topPackage + ".topActivity");
        return exemptActivities.contains(topActivity);
    }

    /**
     * The bundle always carries the package name, plus that package's launcher ResolveInfo when a
     * launcher activity of the package is its current top or base activity.
     */
    protected Bundle buildLockParams(TopAppState appInfo) {
        String packageName = appInfo.topPackage;
        String topActivity = MonitorUtils.getTopActivityName(context, appInfo,
                appInfo.topPackage + ".topActivity");
        String baseActivity = MonitorUtils.getBaseActivityName(context, appInfo,
                appInfo.topPackage + ".baseActivity");

        Bundle params = new Bundle();
        params.putString("com.zenrivio.pinmanager.MainMenuPinActivity.pkgName", packageName);

        try {
            PackageManager pm = context.getPackageManager();
            // Lists every MAIN/LAUNCHER activity on the device; the loop stops at the first match.
            List<ResolveInfo> apps = pm.queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);

            for (ResolveInfo ri : apps) {
                if (ri.activityInfo.packageName.equals(packageName)) {
                    // Launcher activity of the locked package: use it if it is
                    // the top or the base activity
                    String activityName = ri.activityInfo.name;
                    if (activityName.equals(topActivity) || activityName.equals(baseActivity)) {
                        params.putParcelable("com.zenrivio.applock.resolveinfo", ri);
                        break;
                    }
                }
            }

        } catch (Exception e) {
            // On failure the bundle still holds the package name, just without the ResolveInfo.
            Log2.warn("SysViewAppLockHelper", "getLockParams()", e);
        }

        return params;
    }
}
