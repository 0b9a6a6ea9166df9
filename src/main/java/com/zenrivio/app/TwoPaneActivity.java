package com.zenrivio.app;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.FragmentWrapper;
import com.zenrivio.fragment.toolkit.MainPaneFragment;
import com.zenrivio.fragment.toolkit.PaneFragment;
import com.zenrivio.resources.ResourceIds.IdRes;

/**
 * A screen of panes: the main pane, and sub panes (the other fragments of the screen that have a
 * tag) that popPane shows. On a
 * narrow screen a popped pane covers the main pane and back returns to it; where the layout has a
 * subPane area (two panes), the main pane stays beside it.
 */
public class TwoPaneActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener {

    /**
     * The main pane: the first MainPaneFragment attached.
     */
    protected FragmentEx mainPane = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    /**
     * True when the layout shows two panes side by side.
     */
    protected boolean initDecorDelegate() {
        return findViewById(IdRes.subPane) != null;
    }

    @Override
    public void addFragment(FragmentWrapper fragment) {
        super.addFragment(fragment);
        onFragmentAttached(fragment);
    }

    /**
     * Called for each fragment attached to the screen.
     */
    public void onFragmentAttached(FragmentWrapper fragment) {
        if (mainPane == null && fragment.getFragment() instanceof MainPaneFragment) {
            mainPane = (FragmentEx) fragment.getFragment();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState == null && !isSubPaneShown()) {
            // The sub panes start hidden until popPane shows one (a screen may pop one in onStart).
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            for (Fragment f : fm.getFragments()) {
                if (isPane(f) && !f.isHidden()) {
                    ft.hide(f);
                }
            }
            if (!ft.isEmpty()) {
                ft.commitNowAllowingStateLoss();
            }
        }
    }

    private boolean isPane(Fragment f) {
        return f != null && f.getTag() != null && f != mainPane;
    }

    /**
     * The sub pane with this tag, or null.
     */
    public FragmentWrapper findPane(String tag) {
        if (tag == null) {
            return null;
        }
        Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
        return isPane(f) ? new FragmentWrapper(f) : null;
    }

    /**
     * Shows the sub pane with this tag above (or beside) the main pane, on the back stack.
     */
    public void popPane(String tag) {
        FragmentWrapper pane = findPane(tag);
        if (pane == null || isFinishing()) {
            return;
        }
        if (mainPane instanceof PaneFragment && !initDecorDelegate()) {
            // The main pane's menus leave with it.
            ((PaneFragment) mainPane).onVisibilityChanged(true);
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (Fragment f : fm.getFragments()) {
            if (isPane(f) && f != pane.getFragment() && !f.isHidden()) {
                ft.hide(f);
            }
        }
        if (!initDecorDelegate() && mainPane != null) {
            ft.hide(mainPane);
        }
        ft.show((Fragment) pane.getFragment()).addToBackStack(tag).commitAllowingStateLoss();
        fm.executePendingTransactions();
        onSubPane(pane);
    }

    /**
     * Called when popPane has shown a sub pane.
     */
    protected void onSubPane(FragmentWrapper fragment) {
    }

    /**
     * True while a sub pane is on the back stack.
     */
    protected boolean isSubPaneShown() {
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }

    /**
     * Whether the home button leads back (shown as up): while a sub pane is shown.
     */
    protected boolean ensureRebuildTask() {
        return isSubPaneShown();
    }

    /**
     * Returns to the main pane, popping every sub pane.
     */
    protected void ensureMainPaneVisible() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0 && !fm.isStateSaved()) {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        refreshMainPane();
    }

    /**
     * Attaches (true) or detaches (false) the main pane.
     */
    protected void setMainPaneAttached(boolean attached) {
        if (mainPane != null) {
            mainPane.setAttachedToManager(attached);
        }
    }

    /**
     * Brings the main pane's menus back and rebuilds the menu.
     */
    protected void refreshMainPane() {
        if (mainPane instanceof PaneFragment && !isSubPaneShown()) {
            ((PaneFragment) mainPane).onVisibilityChanged(false);
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onBackStackChanged() {
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(ensureRebuildTask());
        }
        if (!isSubPaneShown()) {
            refreshMainPane();
        }
    }
}
