package com.zenrivio.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Callbacks that do nothing; subclasses override the ones they need.
 */
public class BaseActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityNewIntent(Activity activity, Intent intent) {
    }

    @Override
    public void onActivityConfigChanged(Activity activity, Configuration config) {
    }

    @Override
    public void onApplyTheme(Activity activity, Resources.Theme theme, int resId, boolean first) {
    }

    @Override
    public void onActivityPreCreate(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityTitleChanged(Activity activity, CharSequence title, int color) {
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean onActivityItemSelected(Activity activity, int sel, MenuItem item) {
        return false;
    }

    @Override
    public boolean onActivityCreateMenu(Activity activity, Menu menu) {
        return false;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivitySaveState(Activity activity, Bundle outState) {
    }

    @Override
    public boolean onActivityPrepareMenu(Activity activity, Menu menu) {
        return false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityRestoreState(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityMenuClosed(Activity activity, Menu menu) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityPostCreate(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPostResume(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityFinishing(Activity activity) {
    }

    @Override
    public void onActivityBackPressed(Activity activity) {
    }

    @Override
    public void onActivityUserLeave(Activity activity) {
    }
}
