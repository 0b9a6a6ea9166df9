package com.zenrivio.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * the activity lifecycle callbacks
 */
public interface ActivityLifecycleCallbacks {
    /**
     * Called when activity is created
     *
     * @param activity
     *            the activity
     */
    void onActivityCreated(Activity activity);

    /**
     * Called when activity received new intent
     *
     * @param intent
     *            the new intent
     */
    void onActivityNewIntent(Activity activity, Intent intent);

    /**
     * Called when activity config is changed
     *
     * @param config
     *            the config
     */
    void onActivityConfigChanged(Activity activity, Configuration config);

    /**
     * Called apply theme
     *
     * @param theme
     *            the theme
     * @param resId
     *            the resource id
     * @param first
     *            is first time configure
     */
    void onApplyTheme(Activity activity, Resources.Theme theme, int resId, boolean first);

    /**
     * Called when activity on pre-create
     *
     * @param savedInstanceState
     *            the instanceState
     */
    void onActivityPreCreate(Activity activity, Bundle savedInstanceState);

    /**
     * Called when activity title changed
     *
     * @param title
     *            the title
     * @param color
     *            the text color
     */
    void onActivityTitleChanged(Activity activity, CharSequence title, int color);

    /**
     * Is enabled in current activity
     *
     * @return true is enabled
     */
    boolean isEnabled();

    // **************************************************
    // ** Lifecycle hook

    /**
     * Called when activity item selected in option menu
     *
     * @param item
     *            the selected item
     * @return true if handled
     */
    boolean onActivityItemSelected(Activity activity, int sel, MenuItem item);

    /**
     * Called when activity create menu items
     *
     * @param menu
     *            the menu
     * @return true if menu is changed
     */
    boolean onActivityCreateMenu(Activity activity, Menu menu);

    /**
     * Called when activity started
     */
    void onActivityStarted(Activity activity);

    /**
     * Called when activity saves its state
     */
    void onActivitySaveState(Activity activity, Bundle outState);

    /**
     * Called when activity is prepare menu
     *
     * @param menu
     *            the menu
     * @return true when menu is changed
     */
    boolean onActivityPrepareMenu(Activity activity, Menu menu);

    /**
     * Called when activity resume
     */
    void onActivityResumed(Activity activity);

    /**
     * Called when activity restores its state
     */
    void onActivityRestoreState(Activity activity, Bundle savedInstanceState);

    /**
     * Called when activity on menu close
     *
     * @param menu
     *            the menu
     */
    void onActivityMenuClosed(Activity activity, Menu menu);

    /**
     * Called when activity on pause
     */
    void onActivityPaused(Activity activity);

    /**
     * Called when activity post on create
     *
     * @param savedInstanceState
     *            the instanceState
     */
    void onActivityPostCreate(Activity activity, Bundle savedInstanceState);

    /**
     * Called when activity stopped
     */
    void onActivityStopped(Activity activity);

    /**
     * Called when activity post on resume
     *
     * @param savedInstanceState
     *            the instanceState
     */
    void onActivityPostResume(Activity activity, Bundle savedInstanceState);

    /**
     * Called when activity is destroyed
     */
    void onActivityDestroyed(Activity activity);

    /**
     * Called when activity is to be finished
     */
    void onActivityFinishing(Activity activity);

    /**
     * Called when activity is on back pressed
     */
    void onActivityBackPressed(Activity activity);

    /**
     * Called when activity is on user leaved
     */
    void onActivityUserLeave(Activity activity);
}
