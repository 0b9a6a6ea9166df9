/*
 * Serves as the common activity base. It routes every setContentView and addContentView into a
 * decor layout managed by DecorDelegate, forwards lifecycle, menu, theme and state callbacks to an
 * optional extension, and registers the activity with an ActivityStack. Constructor flag bit 0x1
 * decides whether an extension is created; bit 0x4, together with 0x8 or 0x10, decides whether the
 * screen orientation is forced. requestPermissions stores the caller's callback in pendingRequests
 * under a rotating code until onRequestPermissionsResult arrives. Below API 11 it also tracks
 * configuration changes itself and rebuilds the options menu.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.activitystack.ActivityStack;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.LeakTracer;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.decor.DecorDelegate;
import com.zenrivio.decor.DecorHost;
import com.zenrivio.plugin.PluginActivity;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.resources.ResourceIds.IntegerRes;
import com.zenrivio.resources.ResourceIds.LayoutRes;
import com.zenrivio.utils.PermissionUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class BaseActivity extends PluginActivity implements DecorHost
{
    /**
     * Pairs the permissions a caller asked for with its callback, so the result handler can
     * re-check the full list even when only some of them were sent to the system.
     */
    private class PendingPermissionRequest implements PermissionCallback {

        String[] permissions;
        PermissionCallback callback;

        /**
         * A null callback is rejected with IllegalArgumentException, so on the Marshmallow path
         * requestPermissions fails before it stores or requests anything.
         */
        private PendingPermissionRequest(String[] permissions, PermissionCallback callback) {
            if (callback == null)
                throw new IllegalArgumentException();
            this.permissions = permissions;
            this.callback = callback;
        }

        @Override
        public void onPermissionsResult(String[] permissions, boolean[] grantResult, String[] reqPermissions,
                                        boolean[] reqGrantResult) {
            callback.onPermissionsResult(permissions, grantResult, reqPermissions, reqGrantResult);
        }

        public String[] getPermissions() {
            return permissions;
        }
    }

    /**
     * Receives the state of every permission the caller asked for, plus the subset sent to the
     * system dialog and the system's answers; those last two arrays are empty when no dialog was
     * shown.
     */
    public interface PermissionCallback {
        public void onPermissionsResult(String[] permissions, boolean[] grantResult, String[] reqPermissions,
                                        boolean[] reqGrantResult);
    }

    private final int flags;
    /**
     * Last code used for a permission request; it is advanced before each use and stays within
     * 0..999.
     */
    private int requestCode;
    /**
     * Set when a non-configuration instance is retained; isChangingConfigurations reports it below
     * API 11.
     */
    private boolean configurationChanging = false;
    private DecorDelegate decorDelegate = null;
    /**
     * Kept so that onDestroy can unregister it from FrameworkManager.
     */
    private FrameworkManager.InitListener progressListener = null;
    /**
     * Created in onCreate only when flag bit 0x1 is set; every forwarding callback checks it for
     * null first.
     */
    private ActivityLifecycleCallbacks extension = null;
    /** Looked up once in onCreate, so each push, pop and mark of this activity reaches the same stack. */
    private ActivityStack activityStack = null;
    /**
     * Maps request codes to waiting callers; onRequestPermissionsResult removes each entry it
     * handles.
     */
    private SparseArray<PendingPermissionRequest> pendingRequests = new SparseArray<>();

    public BaseActivity() {
        // The default flags 0x7fffffe7 have bits 0x1, 0x2 and 0x4 set and bits 0x8 and 0x10 clear.
        // An extension is therefore created, and applyScreenOrientation falls through to the
        // screenOrientation resource.
        this(0x7fffffe7);
    }

    public BaseActivity(int flags) {
        // Bit 0x2 decides the boolean passed to PluginActivity.
        super((flags & 2) != 0);

        this.flags = flags;

        LeakTracer.track(this, "BaseActivity");
    }

    /**
     * Used when no system dialog is needed. Each permission is checked against this package
     * through PackageManager, and the requested-subset arrays are passed empty.
     */
    private void notifyPermissionStatus(String[] permissions, PermissionCallback callback) {
        boolean[] reqGrantResult = new boolean[permissions.length];
        PackageManager pkm = getPackageManager();
        String pkgName = getPackageName();
        for (int i=0; i<permissions.length; i++) {
            boolean granted = pkm.checkPermission(permissions[i], pkgName) == PackageManager.PERMISSION_GRANTED;
            reqGrantResult[i] = granted;
        }
        callback.onPermissionsResult(permissions,
                reqGrantResult,
                new String[0],
                new boolean[0]);
    }

    /**
     * Creates the rebuild Runnable lazily and only once, so removeCallbacks in
     * supportInvalidateOptionsMenu always targets the same object that was posted.
     */
    private synchronized void ensureRebuildTask()
    {
        if (null == rebuildMenuTask)
        {
            rebuildMenuTask = new Runnable() {
                public void run()
                {
                    rebuildOptionMenu();
                }
            };
        }
    }

    // Before API 11 the panel menu is rebuilt through the internal MenuBuilder
    private void rebuildOptionMenu()
    {
        // Does nothing once the activity is finishing or on API 11+, the same conditions under
        // which supportInvalidateOptionsMenu never posts this work.
        if ((isFinishing()) || (11 <= Build.VERSION.SDK_INT))
        {
            return;
        }

        Log2.debug("BaseActivity", "rebuildOptionMenu()");
        try
        {
            Class clazz = Class.forName("com.android.internal.view.menu.MenuBuilder");
            Constructor ctor = clazz.getDeclaredConstructor(new Class[] { Context.class });

            // A throwaway menu is built by reflection on the internal class and passed through
            // onCreatePanelMenu and onPreparePanel for feature 0, so the create and prepare
            // callbacks run again; the menu is then cleared.
            Menu menu = (Menu)ctor.newInstance(new Object[] { getApplicationContext() });
            onCreatePanelMenu(0, menu);
            onPreparePanel(0, null, menu);
            menu.clear();
        }
        catch (Exception e)
        {
            // Reflection failures, such as the internal class being absent, are only logged at
            // debug level, and the super invalidation below still runs.
            if (Log2.isLoggable("BaseActivity", Log.DEBUG))
            {
                Log2.debug("BaseActivity", "rebuildOptionMenu(" + getClass().getName() + ")", e);
            }
        }

        // Calls the super method instead of this class's override, because the override would post
        // this task again.
        super.supportInvalidateOptionsMenu();
    }

    private Runnable rebuildMenuTask = null;

    private void initDecorDelegate()
    {
        // The normal decor layout is set first. A floating window, such as a dialog-themed
        // activity, replaces it with the floating variant before the delegate is created.
        super.setContentView(LayoutRes.activity_decor);
        if (getWindow().isFloating())
        {
            super.setContentView(LayoutRes.activity_decor_floating);
        }

        this.decorDelegate = new DecorDelegate(this);
    }

    /**
     * Every decor accessor below builds the delegate on first use, so they can be called in any
     * order.
     */
    public void setDecorContentView(int featureId, View view)
    {
        if (null == this.decorDelegate)
        {
            initDecorDelegate();
        }

        this.decorDelegate.setFeatureView(featureId, view);
    }

    public void setDecorContentViewWithParams(int featureId, View view, ViewGroup.LayoutParams params)
    {
        if (null == this.decorDelegate)
        {
            initDecorDelegate();
        }

        this.decorDelegate.setFeatureView(featureId, view, params);
    }

    public final void requestPermissions(String[] permissions, PermissionCallback callback)
    {
        if (PermissionUtil.isMarshmallowOrLater()) {
            // Codes run 1, 2, …, 999, 0, 1, …: starting from 0 the first request gets 1, and after
            // 999 the next one is 0.
            requestCode = (requestCode + 1) % 1000;

            pendingRequests.put(requestCode, new PendingPermissionRequest(permissions, callback));

            // Only permissions not yet held are sent to the system; if all are held, the callback
            // is answered at once.
            final ArrayList<String> missingPermissions = new ArrayList<>();
            for (String permission : permissions) {
                if (!PermissionUtil.hasPermission(this, permission)) {
                    missingPermissions.add(permission);
                }
            }

            if (!missingPermissions.isEmpty()) {
                String[] permissionArray = missingPermissions
                        .toArray(new String[missingPermissions.size()]);
                try {
                    // Activity.requestPermissions is found and called by reflection; any exception
                    // is only logged, and no callback is made from here.
                    Method m = Activity.class.getMethod("requestPermissions",
                            String[].class, int.class);
                    m.invoke(this, permissionArray, requestCode);
                } catch (Exception e) {
                    Log2.debug("BaseActivity", "requestPermissions", e);
                }
            } else {
                notifyPermissionStatus(permissions, callback);
            }
        } else {
            // Before Marshmallow, permissions are granted at install time, so their current state
            // is reported straight away.
            notifyPermissionStatus(permissions, callback);
        }
    }

    public void addContentView(View view, ViewGroup.LayoutParams params)
    {
        // Content added through the framework API goes into decor feature 0, the same slot the
        // setContentView overrides use.
        addDecorContentView(0, view, params);

        onContentChanged();
    }

    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the change before the retained object is built; subclasses supply that object
        // through onRetainState.
        this.configurationChanging = true;
        return onRetainState();
    }

    public View inflateDecorContentView(int featureId, int layoutResId)
    {
        if (null == this.decorDelegate)
        {
            initDecorDelegate();
        }

        return this.decorDelegate.inflateFeatureView(featureId, layoutResId);
    }

    public void addDecorContentView(int featureId, View view, ViewGroup.LayoutParams params)
    {
        if (null == this.decorDelegate)
        {
            initDecorDelegate();
        }

        this.decorDelegate.addFeatureView(featureId, view, params);
    }

    public void supportInvalidateOptionsMenu()
    {
        super.supportInvalidateOptionsMenu();

        // Below API 11 a rebuild is posted 10 ms later. Removing any pending copy first means a
        // burst of calls within that window leads to one rebuild.
        if ((!isFinishing()) && (11 > Build.VERSION.SDK_INT))
        {
            ensureRebuildTask();

            UiThread.removeCallbacks(this.rebuildMenuTask);
            UiThread.postDelayed(this.rebuildMenuTask, 10L);
        }
    }

    public void setDecorFeature(int feature)
    {
        if (null == this.decorDelegate)
        {
            initDecorDelegate();
        }

        this.decorDelegate.setFeature(feature);
    }

    public int getDecorFeature(int feature)
    {
        if (null == this.decorDelegate)
        {
            initDecorDelegate();
        }

        return this.decorDelegate.getFeature(feature);
    }

    public boolean isChangingConfigurations()
    {
        // API 11+ has its own flag. Earlier levels use configurationChanging, which is set only in
        // onRetainCustomNonConfigurationInstance and is never reset in this class.
        if (11 <= Build.VERSION.SDK_INT)
        {
            return super.isChangingConfigurations();
        }
        return this.configurationChanging;
    }

    public View findDecorViewById(int id)
    {
        if (null == this.decorDelegate)
        {
            initDecorDelegate();
        }

        return this.decorDelegate.findViewById(id);
    }

    protected boolean isBackHandled()
    {
        // An enabled extension is told of back. It cannot consume it, so back is not handled here.
        if ((null != this.extension) && (this.extension.isEnabled()))
        {
            this.extension.onActivityBackPressed(this);
        }
        return false;
    }

    protected void applyScreenOrientation()
    {
        // Flag bits 0x4|0x8 force portrait (1) and bits 0x4|0x10 force landscape (0); portrait
        // wins if both are set, e.g. flags 0x1C give 0x1C & 0xC = 12. Otherwise the
        // screenOrientation resource decides: 1 requests portrait, 2 landscape, and any other
        // value leaves the orientation unchanged.
        if (12 == (flags & 0xC)) setRequestedOrientation(1);
        else if (20 == (flags & 0x14)) setRequestedOrientation(0);
        else {
            switch (getResources().getInteger(IntegerRes.screenOrientation))
            {
                case 1:
                    setRequestedOrientation(1);
                    break;
                case 2:
                    setRequestedOrientation(0);
                    break;
            }
        }
    }

    protected ActivityLifecycleCallbacks createExtension()
    {
        // Built by ExtensionFactory from this activity. onCreate calls it only when flag bit 0x1
        // is set; if it returns null, no callbacks are forwarded.
        return new ExtensionFactory(this).create(this);
    }

    protected void onApplyThemeResource(Resources.Theme theme, int resId, boolean first)
    {
        super.onApplyThemeResource(theme, resId, first);

        if (null != this.extension)
        {
            this.extension.onApplyTheme(this, theme, resId, first);
        }
    }

    public void onBackPressed()
    {
        if (!isBackHandled())
        {
            super.onBackPressed();
        }
    }

    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
        if (null != this.extension)
        {
            this.extension.onActivityConfigChanged(this, config);
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        // Orientation and the extension are set up before super.onCreate, so onActivityPreCreate
        // runs before the base onCreate does.
        if (4 == (this.flags & 0x4))
        {
            applyScreenOrientation();
        }

        if (1 == (this.flags & 0x1))
        {
            this.extension = createExtension();
        }

        if (null != this.extension)
        {
            this.extension.onActivityPreCreate(this, savedInstanceState);
        }

        super.onCreate(savedInstanceState);
        // The activity joins the stack after super.onCreate; onDestroy pops it again, and onStart
        // and onStop mark it visible or invisible.
        this.activityStack = new ActivityStackDelegate(this);
        this.activityStack.pushActivity2(this);
        if (null != this.extension)
        {
            this.extension.onActivityCreated(this);
        }

        // If the framework is not initialized yet, a progress overlay is shown until its init
        // listener fires.
        if (!FrameworkManager.getInstance(this).isInitialized())
        {
            showProgressOverlay();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The extension is asked even when super already returned true; the result is true if
        // either of them returned true.
        boolean eaten = super.onCreateOptionsMenu(menu);
        if (null != this.extension)
        {
            eaten |= this.extension.onActivityCreateMenu(this, menu);
        }

        return eaten;
    }

    protected void onDestroy()
    {
        super.onDestroy();
        // Leaves the stack, unregisters the overlay's init listener if one was added, and then
        // notifies the extension.
        if (null != this.activityStack)
        {
            this.activityStack.popActivity(this);
        }

        if (null != this.progressListener)
        {
            FrameworkManager.getInstance(this).removeInitListener(this.progressListener);
            this.progressListener = null;
        }

        if (null != this.extension)
        {
            this.extension.onActivityDestroyed(this);
        }
    }

    public void onLowMemory()
    {
        super.onLowMemory();
    }

    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        // The extension is consulted only when the base class did not handle the item.
        return (super.onMenuItemSelected(featureId, item)) || ((null != this.extension) && (this.extension.onActivityItemSelected(this, featureId, item)));
    }

    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if (null != this.extension)
        {
            this.extension.onActivityNewIntent(this, intent);
        }
    }

    public void onOptionsMenuClosed(Menu menu)
    {
        super.onOptionsMenuClosed(menu);
        if (null != this.extension)
        {
            this.extension.onActivityMenuClosed(this, menu);
        }
    }

    protected void onPause()
    {
        super.onPause();
        if (null != this.extension)
        {
            this.extension.onActivityPaused(this);
        }
    }

    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if (null != this.extension)
        {
            this.extension.onActivityPostCreate(this, savedInstanceState);
        }
    }

    protected void onPostResume()
    {
        super.onPostResume();
        if (null != this.extension)
        {
            // The extension receives null as its second argument here.
            this.extension.onActivityPostResume(this, null);
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean eaten = super.onPrepareOptionsMenu(menu);

        if (null != this.extension)
        {
            eaten |= this.extension.onActivityPrepareMenu(this, menu);
        }

        return eaten;
    }

    public boolean onPreparePanel(int featureId, View v, Menu menu)
    {
        boolean result = super.onPreparePanel(featureId, v, menu);
        // For the options panel (feature 0), a menu with no visible item returns false, so no
        // empty panel is shown. For example, two hidden items, or no items at all, give false,
        // while one visible item keeps the base result.
        if ((result) && (featureId == 0) && (null != menu))
        {
            boolean hasVisible = false;
            for (int i = menu.size() - 1; i >= 0; i--)
            {
                if (menu.getItem(i).isVisible())
                {
                    hasVisible = true;
                    break;
                }
            }

            if (!hasVisible)
            {
                return false;
            }
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log2.debug("BaseActivity", "onRequestPermissionsResult");
        for (String permission : permissions) {
            Log2.debug("BaseActivity", permission);
        }
        for (int result : grantResults) {
            Log2.debug("BaseActivity", "result " + result);
        }

        // System ints become booleans by position: PERMISSION_GRANTED (0) maps to true and any
        // other value to false.
        boolean grantResult[] = new boolean[grantResults.length];
        for (int i=0; i<grantResult.length; i++) {
            grantResult[i] = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }

        // The entry is removed whether or not it exists, so each code is answered at most once and
        // unknown codes are ignored.
        PendingPermissionRequest pr = pendingRequests.get(requestCode);
        pendingRequests.remove(requestCode);

        if (pr != null) {
            String[] prmissions = pr.getPermissions();
            // Every permission in the original request is re-checked, not only those the dialog
            // asked about, so the caller gets the full current state alongside the system's raw
            // answer.
            boolean granted[] = new boolean[prmissions.length];
            for (int i=0; i<granted.length; i++) {
                granted[i] = PermissionUtil.hasPermission(this, prmissions[i]);
            }
            pr.onPermissionsResult(prmissions, granted, permissions, grantResult);
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (null != this.extension)
        {
            this.extension.onActivityRestoreState(this, savedInstanceState);
        }
    }

    protected void onResume()
    {
        super.onResume();

        // The title is reset from product_name on every resume, replacing any title set earlier.
        setTitle(ProductInfo.getString(this, "product_name"));

        if (null != this.extension)
        {
            this.extension.onActivityResumed(this);
        }

    }

    protected void onSaveInstanceState(Bundle outState)

    {
        super.onSaveInstanceState(outState);
        if (null != this.extension)
        {
            this.extension.onActivitySaveState(this, outState);
        }
    }

    public void setContentView(int layoutResId)
    {
        // Each setContentView variant puts content in decor feature 0 and then calls
        // onContentChanged itself.
        inflateDecorContentView(0, layoutResId);

        onContentChanged();
    }

    public void setContentView(View view)
    {
        setDecorContentView(0, view);

        onContentChanged();
    }

    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        setDecorContentViewWithParams(0, view, params);

        onContentChanged();
    }

    protected void onStart()
    {
        super.onStart();
        if (null != this.activityStack)
        {
            this.activityStack.markActivityVisible(this);
        }
        if (null != this.extension)
        {
            this.extension.onActivityStarted(this);
        }
    }

    protected void onStop()
    {
        super.onStop();
        if (null != this.activityStack)
        {
            this.activityStack.markActivityInvisible(this);
        }
        if (null != this.extension)
        {
            this.extension.onActivityStopped(this);
        }
    }

    protected void onTitleChanged(CharSequence title, int color)
    {
        super.onTitleChanged(title, color);
        if (null != this.extension)
        {
            this.extension.onActivityTitleChanged(this, title, color);
        }
    }

    public void onUserInteraction()
    {
        super.onUserInteraction();
    }

    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        if (null != this.extension)
        {
            this.extension.onActivityUserLeave(this);
        }
    }

    protected void showProgressOverlay()
    {
        // The overlay goes into decor feature 6. When the framework reports that it is
        // initialized, setDecorFeature(6) is run through runOnUiThread.
        inflateDecorContentView(6, LayoutRes.progress_overlay);

        this.progressListener = new FrameworkManager.InitListener() {
            public void onInitialized() {
                BaseActivity.this.runOnUiThread(new Runnable() {
                    public void run()
                    {
                        setDecorFeature(6);
                    }
                });
            }
        };
        FrameworkManager.getInstance(this).addInitListener(this.progressListener);
    }

    /** The object kept across a configuration change; getRetainedState gives it to the new instance. */
    public Object onRetainState()
    {
        return super.onRetainCustomNonConfigurationInstance();
    }

    public Object getRetainedState()
    {
        // Returns what onRetainState gave the previous instance, or null when there was none.
        return getLastCustomNonConfigurationInstance();
    }

    protected void onCustomActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Forwards to handleActivityResult, an empty hook for subclasses to override.
        handleActivityResult(requestCode, resultCode, data);
    }

    protected void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
}
