/*
 * Adds a tutorial entry to a context menu, but only when tutorials are enabled in the config.
 * Choosing it opens a fixed tutorial intent that carries the loaded context action as the
 * TUTORIAL_CONTEXT extra, and its report gets constant header-menu fields labelled Tutorial.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.fragment.toolkit.ContextMenuFragment;
import com.zenrivio.report.Report;
import com.zenrivio.wsstorage.ConfigManager;

/**
 * Tutorial menu fragment
 */
public class TutorialMenu extends ContextMenuFragment {

    @Override
    public void onCreateContextMenu(Menu menu, MenuInflater inflater) {
        // When tutorials are disabled the superclass is never called, so no item is added and the
        // menu is left as passed in.
        if (ConfigManager.getInstance(this.getHostActivity()).isTutorialEnabled()) {
            super.onCreateContextMenu(menu, inflater);
        }
    }

    @Override
    protected boolean prepareReport(Report report) {
        // Same fields as the settings entry except the label; always returns true.
        report.putField("event",  "application_header_context_menu");
        report.putField("feature","General");
        report.putField("category", "Application");
        report.putField("action", "Header - Context Menu");
        report.putField("interactive", "true");
        report.putField("userInitiated", "true");
        report.putField("label","Tutorial");

        return true;
    }

    @Override
    public boolean onMenuItemSelected() {
        // Stays false when no context action loads or when building or starting the intent throws;
        // such exceptions are logged only at debug level.
        boolean rst = false;
        this.loadContextAction();
        if (contextAction != null) {
            try {
                Activity act = this.getHostActivity();
                // The target is always the tutorial intent, with the context action passed as an
                // extra; REORDER_TO_FRONT brings an existing tutorial activity forward.
                Intent intent = GuideIntentFactory.createIntent(act,
                        "mcafee.intent.action.tutorial").putExtra("TUTORIAL_CONTEXT",
                        contextAction).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                act.startActivity(intent);
                rst = true;
            }
            catch (Exception e) {
                if (Log2.isLoggable("TutorialMenu", Log.DEBUG)) {
                    Log2.debug("TutorialMenu", "onMenuItemSelected", e);
                }
            }
        }
        return rst;
    }
}
