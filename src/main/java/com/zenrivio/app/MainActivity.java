/*
 * Runs the main two-pane screen: a fresh create saves the last dot-separated part of the launch
 * intent's action as a pending action, finishes activities through ActivityStackDelegate with an
 * ExceptActivityFilter built on this activity, and reports a screen view. After post-create it
 * triggers the default pane's action, runs the main task fragment, consumes the pending action by
 * selecting a menu or popping a pane, and sends a broadcast. A new intent repeats most of that
 * flow, first popping back to the root when it carries both CLEAR_TOP and SINGLE_TOP. The mainTask
 * field is set only when the task fragment attaches, so starting the task before that does
 * nothing. The exitRequested flag, set through finishWithFlag, suppresses the rating popup that
 * back may show when at most one back-stack entry remains.
 */
package com.zenrivio.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.activitystack.ActivityFilters;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.FragmentWrapper;
import com.zenrivio.fragment.toolkit.ActionFragment;
import com.zenrivio.fragment.toolkit.GroupFragment;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.fragment.toolkit.TaskFragment2;
import com.zenrivio.report.ReportManager;
import com.zenrivio.resources.R;
import com.ixsarix.apprating.RateTheApp;
import com.ixsarix.utils.QuaveVexIntents;

public class MainActivity extends TwoPaneActivity implements TaskFragment2.TaskListener
{
    /**
     * Filled by onFragmentAttached once the fragment with id mainTask attaches; until then
     * startMainTask is a no-op.
     */
    private TaskFragment2 mainTask = null;
    /**
     * Cleared on every create and new intent and set only through finishWithFlag; while true,
     * showFeedbackIfNeeded never shows the rating dialog.
     */
    private boolean exitRequested = false;

    private static String LOG_TAG = "MainActivity";

    public static final boolean FEATURE_MENUBAR = true;

    /**
     * Sends the screen-view report with opt-in fixed to true and a null timestamp; the debug line
     * is written only when debug logging is enabled for this tag.
     */
    private void reportMainScreen(Context context)
    {
        boolean optInValue = true;

        Boolean timestamp = null;

        ReportManager.ReportBuilder.reportScreen(context, "Application - Main Screen", //$NON-NLS-1$
                "General", null, optInValue, timestamp);

        if (Log2.isLoggable(LOG_TAG, Log.DEBUG))
        {
            Log2.debug("REPORT", "reportScreenMain");
        }
    }

    /**
     * Looks up the menu group in the main pane's child fragment manager under paneMenus, then the
     * menu inside it tagged with the action's key. The method returns without effect if the pane,
     * manager, key or group is missing, or if a fragment has the wrong type.
     */
    private void selectMenu(String action)
    {
        if (null == mainPane || null == mainPane.getChildFragmentManagerEx()) return ;

        String menuKey = getMenuKey(action);
        FragmentWrapper menusWrapper = mainPane.getChildFragmentManagerEx().findFragmentById(R.id.paneMenus);
        if (null != menuKey && null != menusWrapper && menusWrapper.getFragment() instanceof GroupFragment)
        {
            FragmentWrapper menuWrapper =((GroupFragment)menusWrapper.getFragment()).findByTag(menuKey);
            if (null != menuWrapper && menuWrapper.getFragment() instanceof MenuFragment)
            {
                MenuFragment menu = (MenuFragment)menuWrapper.getFragment();
                menu.takeAction2();
            }
        }
    }

    /**
     * Returns the text after the last underscore, e.g. "menu_scan" gives "scan"; an action with no
     * underscore gives null, which makes selectMenu do nothing.
     */
    private String getMenuKey(String action)
    {
        String ret = null;
        int pos = action.lastIndexOf('_');
        if (pos >= 0)
        {
            ret = action.substring(1 + pos);
        }
        return ret;
    }

    /**
     * Builds the SURVEY_LAUNCH intent and broadcasts it from the application context; it runs at
     * the end of every onPostCreate.
     */
    private void rebuildOptionMenu()
    {
        Context context = getApplicationContext();

        Intent intent = QuaveVexIntents.SURVEY_LAUNCH.toIntent(context);

        context.sendBroadcast(intent); 
    }

    @Override
    protected void onCustomActivityResult(int requestCode, int resultCode, Intent data) 
    {
        if (Log2.isLoggable(LOG_TAG, Log.DEBUG)) 
        {
            Log2.debug(LOG_TAG, "onCustomActivityResult, requestCode = " + requestCode);
        }

        // Only request code 9 finishes the activity; any other result is logged and ignored.
        if (requestCode == 9) 
        {
            finish();
        } 
    }

    /**
     * Set from the intent in onCreate (fresh start only) and in onNewIntent, and consumed by
     * handlePendingIntent.
     */
    private String pendingAction;

    /**
     * An action containing "menu" selects that menu; any other action pops its pane only if such a
     * pane exists. The field is cleared in both cases, so each action is handled at most once.
     */
    protected void handlePendingIntent()
    {
        if (null != pendingAction)
        {
            if (pendingAction.contains("menu"))
            {
                selectMenu(pendingAction);
            }
            else if (null != findPane(pendingAction))
            {
                popPane(pendingAction);
            }
            pendingAction = null;
        }
    }

    /**
     * Keeps the text after the last dot, e.g. an action ending in ".menu_scan" yields "menu_scan".
     * A null or empty action, or one without a dot, yields null, which leaves nothing pending.
     */
    protected String extractActionName(Intent intent)
    {
        String ret = null;
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action))
        {
            int pos = action.lastIndexOf('.');
            if (pos >= 0)
            {
                ret = action.substring(1 + pos);
            }
        }
        return ret;
    }

    /**
     * Returns 0 when there is no fragment manager, which onBackPressed treats like the root.
     */
    private int getFragmentCount() 
    {
        int fragmentCount = 0;
        FragmentManagerEx fmMgr = this.getFragmentManagerEx();
        if (null != fmMgr) 
        {
            fragmentCount = fmMgr.getBackStackEntryCount();
        }

        return fragmentCount;
    }

    /**
     * With zero or one back-stack entry, back may show the rating dialog instead of leaving; if
     * the dialog is shown, or the activity is already finishing, the press is consumed. With more
     * entries it always goes to super.
     */
    @Override
    public void onBackPressed() 
    {
        int fragmentCnt = getFragmentCount();
        if (fragmentCnt <= 1)
        {
            if (false == isFinishing() && false == this.showFeedbackIfNeeded()) 
            {
                super.onBackPressed();
            }
        }
        else
        {
            super.onBackPressed();
        }
    }

    private boolean showFeedbackIfNeeded() 
    {
        /*If there is only one pane, Feedback popup will be shown only if 
        The rate the app feature is enabled for the registered user */
        boolean showFeedbackPopup = false;
        // The popup needs all three conditions: the "user_registered" preference is true,
        // RateTheApp.showFeedbackPopup(this) is true, and no exit was requested through
        // finishWithFlag.
        boolean isRegisteredUser = PreferenceUtils.getBoolean(this, "user_registered");

        if ((isRegisteredUser)
                && (RateTheApp.showFeedbackPopup(this))
                && !exitRequested) 
        {
            // Calls RateTheApp.showFeedbackPopup(false) before the rating dialog is shown.
            RateTheApp.showFeedbackPopup(false);
            RateTheApp.showRatingDialog(this);
            showFeedbackPopup = true;
        }
        return showFeedbackPopup;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_screen);
        // On recreation from saved state the intent is not re-read and other activities are not
        // finished; the screen report and flag reset below still run on every create.
        if (null == savedInstanceState)
        {
            Intent intent = getIntent();
            pendingAction = extractActionName(intent);

            new ActivityStackDelegate(this)
                    .finishActivities(new ActivityFilters.ExceptActivityFilter(this));
        }
        Context context = getApplicationContext();
        reportMainScreen(context);
        this.exitRequested = false;
    }

    @Override
    protected void onNewIntent(Intent intent) 
    {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls return this one.
        setIntent(intent);

        int flags = intent.getFlags();
        // Both flags must be set; this is the flag pair that the onboarding screen uses when it
        // launches the main screen.
        if ((Intent.FLAG_ACTIVITY_CLEAR_TOP & flags) != 0
                && (Intent.FLAG_ACTIVITY_SINGLE_TOP & flags) != 0)
        {
            popToRoot();
        }
        pendingAction = extractActionName(intent);
        // Here the pending action is handled at once, whereas after onCreate it waits until
        // onPostCreate.
        handlePendingIntent();

        new ActivityStackDelegate(this)
                .finishActivities(new ActivityFilters.ExceptActivityFilter(this));
        startMainTask();
        this.exitRequested = false;
        Log2.debug(LOG_TAG, "onNewIntent");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) 
    {
        // The default pane's action runs only on a fresh start and only when initDecorDelegate
        // returns true; it runs before super.onPostCreate.
        if (null == savedInstanceState)
        {
            if (initDecorDelegate())
            {
                FragmentWrapper defaultPane = findPane("default");
                if (null != defaultPane && defaultPane.getFragment() instanceof ActionFragment)
                {
                    ActionFragment fragment = (ActionFragment)defaultPane.getFragment();
                    fragment.takeAction2();
                }
            }
        }
        super.onPostCreate(savedInstanceState);
        // Order: run the task, then the pending action, then the broadcast, so a pending action is
        // applied after the default pane has acted.
        startMainTask();
        handlePendingIntent();
        rebuildOptionMenu();
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
        // With an empty back stack the main pane is refreshed on each resume, unless the activity
        // is finishing.
        if (0 == getFragmentManagerEx().getBackStackEntryCount() && !isFinishing())
        {
            refreshMainPane();
        }
    }

    private void popToRoot()
    {
        if (!isFinishing())
        {
            try 
            {
                FragmentManagerEx fm = getFragmentManagerEx();
                if (fm.getBackStackEntryCount() > 0)
                {
                    // The main pane is reattached and refreshed before the stack is popped from
                    // entry 0. An IllegalStateException from this sequence is only logged at debug
                    // level.
                    setMainPaneAttached(true);
                    refreshMainPane();
                    fm.popBackStackImmediateById(0, 1);
                }
            }
            catch (IllegalStateException e)
            {
                if (Log2.isLoggable(LOG_TAG, Log.DEBUG))
                {
                    Log2.debug(LOG_TAG, e.toString());
                }
            }
        }
    }

    /**
     * Each attach of a TaskFragment2 with id mainTask replaces the stored task and registers this
     * activity as its listener.
     */
    @Override
    public void onFragmentAttached(FragmentWrapper fragment){
        super.onFragmentAttached(fragment);
        if (R.id.mainTask == fragment.getFragmentId()
                && fragment.getFragment() instanceof TaskFragment2)
        {
            mainTask = (TaskFragment2)fragment.getFragment();
            mainTask.addListener(this);
        }
    }

    @Override
    public void onTaskFinished(FragmentWrapper fragment) 
    {
        // Completion of the main task is only logged; navigation is not changed.
        Log2.debug(LOG_TAG, "Task is finished");
    }

    private void startMainTask()
    {
        if (null != mainTask)
        {
            mainTask.runCurrentTask();
        }
    }

    /**
     * Records the exit request before finishing, so that a back press during finishing shows no
     * rating popup.
     */
    public void finishWithFlag(boolean exit)
    {
        exitRequested = exit;
        finish();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) 
    {
        // Below API 18, the condensed title is replaced by its String form before the item is
        // dispatched.
        if( Build.VERSION.SDK_INT < 18 ) 
        {
            if (null != item.getTitleCondensed()) 
            {
                item.setTitleCondensed(item.getTitleCondensed().toString());
            }
        }

        // The home item pops the stack to its root and consumes the event.
        if (android.R.id.home == item.getItemId())
        {
            popToRoot();
            return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean isBackHandled() 
    {
        // If decor view 5 is a ViewGroup with a shown first child, back hides that child, sets
        // decor feature 5 and re-shows a hidden action bar on API 11+. Otherwise it defers to
        // super (whose answer it returns) and refreshes the main pane when the stack is empty.
        View shareView = findDecorViewById(5);
        boolean isShowingOverflowMenu = false;
        if (getDecorFeature(5) > 0 && shareView != null)
        {
            if (shareView instanceof ViewGroup) 
            {
                // The action bar is shown as soon as decor feature 5 is positive and the view is a
                // ViewGroup, before the child is checked, so it reappears even when back then
                // falls through to super.
                if (Build.VERSION.SDK_INT >= 11 && !getActionBar().isShowing()) 
                {
                    getActionBar().show();
                }

                ViewGroup viewGroup = (ViewGroup) shareView;
                View child = viewGroup.getChildAt(0);
                if (child != null && child.isShown()) 
                {
                    viewGroup.getChildAt(0).setVisibility(View.GONE);
                    setDecorFeature(5);
                    isShowingOverflowMenu = true;
                }
            }
        }
        if (!isShowingOverflowMenu) 
        {
            boolean handled = super.isBackHandled();
            if (0 == getFragmentManagerEx().getBackStackEntryCount() && !isFinishing())
            {
                refreshMainPane();
            }
            return handled;
        } 
        else
        {
            return isShowingOverflowMenu;
        }
    }
}
