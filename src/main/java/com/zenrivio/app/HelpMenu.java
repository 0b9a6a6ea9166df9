/*
 * Provides a Help menu entry that appears only when the configuration enables help and that opens
 * a help screen for the fragment's helpContext. Selecting it sends a report and builds an intent
 * whose action depends on whether the configured help URL equals one of three fixed templates.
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

public class HelpMenu extends ContextMenuFragment
{
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // When help is disabled the base class is not called, so no item is added.
        if (ConfigManager.getInstance(getActivity()).isHelpEnabled())
        {
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    protected boolean prepareReport(Report report)
    {
        report.putField("event", "application_header_context_menu");
        report.putField("feature", "General");
        report.putField("category", "Application");
        report.putField("action", "Header - Context Menu");
        report.putField("interactive", "true");
        report.putField("userInitiated", "true");
        report.putField("label", "Help");

        return true;
    }

    public boolean onMenuItemSelected()
    {
        boolean eaten = false;

        reportMenuSelected();
        // With no help context, nothing is started and false is returned.
        if (null != this.helpContext)
        {
            try
            {
                Activity parent = getActivity();
                ConfigManager config = ConfigManager.getInstance(parent);
                String helpUrl = config.getHelpUrl();

                Intent intent;
                // An exact match with any of the three portal templates selects the help action;
                // any other URL selects the oldhelp action.
                if ((helpUrl.equals("http://www.help-portal.example/mobile/mms/help/android/{0}/default.aspx") == true) 
                 || (helpUrl.equals("http://www.nextqa.help-portal.example/mobile/mms/help/android/{0}/default.aspx") == true) 
                 || (helpUrl.equals("http://www.liveqa.help-portal.example/mobile/mms/help/android/{0}/default.aspx") == true)) 
                {
                	intent = GuideIntentFactory.createIntent(parent, 
                			"mcafee.intent.action.help");
                } else {
                	intent = GuideIntentFactory.createIntent(parent, 
                			"mcafee.intent.action.oldhelp");
                }
                intent.putExtra("HELP_CONTEXT", this.helpContext);
                // REORDER_TO_FRONT brings an already running help activity forward instead of
                // starting another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                parent.startActivity(intent);
                eaten = true;
            }
            catch (Exception e)
            {
                // Any failure, such as a null help URL or no activity for the intent, is logged at
                // debug level and leaves the result false.
                if (Log2.isLoggable("HelpMenu", Log.DEBUG))
                {
                    Log2.debug("HelpMenu", "onMenuItemSelected", e);
                }
            }
        }

        return eaten;
    }
}
