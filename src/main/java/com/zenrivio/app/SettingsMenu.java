/*
 * Adds a context-menu entry that opens the screen for its loaded context action and tags its
 * report with fixed header-menu fields. onMenuItemSelected loads the action, builds an intent from
 * it with GuideIntentFactory and starts it from the host activity.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.fragment.toolkit.ContextMenuFragment;
import com.zenrivio.report.Report;

/**
 * Settings menu fragment
 */
public class SettingsMenu extends ContextMenuFragment {

    /**
     * Fills the report with constant fields labelled for settings and always returns true.
     */
    @Override
    protected boolean prepareReport(Report report) {
        report.putField("event",  "application_header_context_menu");
        report.putField("feature","General");
        report.putField("category", "Application");
        report.putField("action", "Header - Context Menu");
        report.putField("interactive", "true");
        report.putField("userInitiated", "true");
        report.putField("label","Settings");

        return true;
    }

    @Override
    public boolean onMenuItemSelected() {
        // Stays false unless startActivity returns, so a null context action or any exception from
        // building or starting the intent leaves the item unhandled.
        boolean rst = false;
        this.loadContextAction();
        if (contextAction != null) {
            try {
                Activity act = this.getHostActivity();
                // REORDER_TO_FRONT brings an existing instance of the target activity forward
                // instead of stacking a new one.
                Intent intent = GuideIntentFactory.createIntent(act, contextAction).setFlags(
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                act.startActivity(intent);

                rst = true;
            }
            catch (Exception e) {
                if (Log2.isLoggable("SettingsMenu", Log.DEBUG)) {
                    Log2.debug("SettingsMenu", "onMenuItemSelected", e);
                }
            }
        }
        return rst;
    }
}
