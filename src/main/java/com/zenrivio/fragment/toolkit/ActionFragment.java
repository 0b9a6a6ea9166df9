package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;

/**
 * A fragment that takes an action when selected: by default it opens the screen named by the
 * "action" attribute of its tag, with the extras set in code.
 */
public class ActionFragment extends BaseFragment {

    /**
     * The intent action to open, from the tag's "action" attribute or set in code.
     */
    protected String action = null;

    /**
     * Extras passed with the action.
     */
    protected Bundle extras = null;

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        String value = attrs.getAttributeValue(null, "action");
        if (value != null) {
            action = value;
        }
    }

    public boolean isActionEnabled() {
        return true;
    }

    protected Activity getHostActivity() {
        return getActivity();
    }

    /**
     * Takes the action when it is enabled; returns whether it was taken.
     */
    public boolean takeAction2() {
        return isActionEnabled() && canProceed() && onActionSelected();
    }

    /**
     * Asked before the action is taken: false stops it.
     */
    public boolean canProceed() {
        return true;
    }

    /**
     * Opens the screen of this intent action with the extras; false when it can't be opened.
     */
    public boolean startAction(String intentAction) {
        return launchAction(intentAction);
    }

    /**
     * The action itself; the default opens the screen of the action attribute.
     */
    public boolean onActionSelected() {
        return (action != null) && launchAction(action);
    }

    /**
     * Opens the screen of this intent action with the extras; false when it can't be opened.
     */
    protected boolean launchAction(String intentAction) {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        try {
            Intent intent = GuideIntentFactory.createIntent(activity, intentAction);
            if (extras != null) {
                intent.putExtras(extras);
            }
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log2.warn("ActionFragment", "launchAction(" + intentAction + ")", e);
            return false;
        }
    }

    /**
     * Fills the report of this selection; returns false to send none.
     */
    protected boolean prepareReport(Report report) {
        return false;
    }

    /**
     * Sends the selection report that prepareReport fills, when reporting is available.
     */
    protected void reportMenuSelected() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        ReportManager2 manager = new ReportManagerDelegate(activity);
        if (manager.isAvailable2()) {
            Report report = ReportBuilder.create("event");
            if (prepareReport(report)) {
                manager.report2(report);
            }
        }
    }
}
