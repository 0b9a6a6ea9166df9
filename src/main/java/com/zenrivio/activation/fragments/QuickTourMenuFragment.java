/*
 * A context-menu entry that starts the quick tour. Selecting it first sends a fixed analytics
 * report from prepareReport, then launches the MLS tour (only with a network, otherwise it shows a
 * timeout toast) or the plain quick tour, chosen by configuration.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zenrivio.app.ToastFactory;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.report.Report;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

public class QuickTourMenuFragment extends MenuFragment
{
	@Override
	protected boolean prepareReport(Report report)
	{
		// All fields are constants, so every selection produces the same report; returning true
		// lets it be sent.
		report.putField("event", "application_header_context_menu");
		report.putField("feature", "General");
		report.putField("category", "Application");
		report.putField("action", "Header - Context Menu");
		report.putField("interactive", "true");
		report.putField("userInitiated", "true");
		report.putField("label", "Quick Tour");
		return true;
	}

    @Override
    public boolean onMenuItemSelected()
    {
        // The report is sent before the tour decision, so a selection is counted even when no
        // network blocks the launch.
        reportMenuSelected();

        Context appContext = getActivity().getApplicationContext();
        
        if (ConfigManager.getInstance(appContext).shouldShowMlsQuickTour())
        {
            if (CommonPhoneUtils.isNetworkAvailable(getActivity()))
            {
                Intent i = QuaveVexIntents.SHOW_MLS_QUICKTOUR.createIntent(appContext);
                // Value 2 marks this menu as the launcher; the banner passes 3 and the startup
                // task 1.
                i.putExtra("INTENT_EXTRA_MLS_TOUR", 2);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }
            else
            {
                ToastFactory.createWithText(getActivity(), getString(ResourceIds.StringRes.ws_activation_error_timeout), Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Intent i = QuaveVexIntents.SHOW_QUICKTOUR.createIntent(appContext);
            startActivity(i);
        }

        return true;
    }
}
