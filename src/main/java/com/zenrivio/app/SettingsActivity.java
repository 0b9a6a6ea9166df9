package com.zenrivio.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.FragmentWrapper;
import com.zenrivio.fragment.toolkit.CountableFragment;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds.IdRes;
import com.zenrivio.resources.ResourceIds.LayoutRes;
import com.zenrivio.resources.ResourceIds.StringRes;

/**
 * Settings screen
 */
public class SettingsActivity extends TwoPaneActivity {

    /**
     * Section from the launching or new intent's action; onResume moves it to pendingFragmentTag
     * and clears it, so each request is applied once.
     */
    private String pendingSection = null;

    private String pendingFragmentTag;

    // Number of sub-pane fragments added; kept across saved instance state
    private int subFragmentCount = 0;

    /**
     * Sends the main-screen view report each time onCreate runs, including after recreation.
     */
    private void reportScreenView() {
        ReportBuilder.reportScreen(this, "Settings - Main Screen", "General", null, Boolean.TRUE, null);
        Log2.debug("REPORT", "Settings - Main Screen");
    }

    /**
     * Returns the text after the last '.' of the intent action, e.g. "a.b.privacy" gives
     * "privacy"; null when the action has no '.'.
     */
    protected String getActionSuffix(Intent intent) {
        String action = intent.getAction();
        int idx = action.lastIndexOf(46/* . */);
        if (idx >= 0) {
            return action.substring(idx + 1);
        }
        return null;
    }

    /**
     * Counts the added sub-pane fragments, except those marked DONT_COUNT_LEVEL_PREF.
     * @param fragment the fragment wrapper
     */
    @Override
    protected void onSubPane(FragmentWrapper fragment) {
        // The wrapped fragment is cast to FragmentEx, so sub-pane fragments must be FragmentEx.
        super.onSubPane(fragment);
        if (null != fragment) {
            FragmentEx fragmentEx = (FragmentEx)fragment.getFragment();
            if (fragmentEx instanceof CountableFragment
                    && !"DONT_COUNT_LEVEL_PREF".equals(((CountableFragment)fragmentEx).getLevelPreference())) {
                subFragmentCount++;
            }
        }
    }

    /**
     * True when counted sub-pane fragments exist and initDecorDelegate() is false,
     * or when more than one back stack entry remains.
     */
    @Override
    protected boolean ensureRebuildTask() {
        // && binds before ||, so this reads (!initDecorDelegate() && count > 0) || backStack > 1.
        return !initDecorDelegate() && subFragmentCount > 0
               || getFragmentManagerEx().getBackStackEntryCount() > 1;
    }

    /**
     * Only acts when initDecorDelegate() is true; the tag is kept until that pane is missing or
     * dismissed, then cleared after returning to the main pane.
     */
    public void rebuildOptionMenu() {
        if (pendingFragmentTag != null) {
            if (!initDecorDelegate())
                return;

            FragmentWrapper fw = findPane(pendingFragmentTag);

            if (fw == null
                    || ((FragmentEx) fw.getFragment()).isDismissed()) { // pop to main
                ensureMainPaneVisible();
                pendingFragmentTag = null;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.settings_screen);

        View title = findViewById(IdRes.pageTitle);
        if (title != null && title instanceof TextView) {
            ((TextView) title).setText(StringRes.menu_settings);
        }

        // Only a first launch reads the intent, so recreation does not reapply the section.
        if (savedInstanceState == null) {
            pendingSection = getActionSuffix(getIntent());
        }

        reportScreenView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        pendingSection = getActionSuffix(intent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Hides the sub-pane container when the decor delegate applies and no sub pane is shown.
        if (initDecorDelegate() && !isSubPaneShown()) {
            View sub = this.findViewById(IdRes.subPane);
            if (sub != null) {
                sub.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // restore the added fragment count.
        subFragmentCount = savedInstanceState.getInt("mfe:settings:switch_sub", subFragmentCount);
    }

    /**
     * Save the added fragment count for restoring
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mfe:settings:switch_sub", subFragmentCount);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (pendingSection != null) {
            if (findPane(pendingSection) != null) {
                // The count is set to -1 before the existing pane is popped.
                subFragmentCount = -1;
                popPane(pendingSection);
            }
            // Kept so that rebuildOptionMenu can check this pane later, even when it was not
            // found here.
            pendingFragmentTag = pendingSection;
            pendingSection = null;
        }
    }
}
