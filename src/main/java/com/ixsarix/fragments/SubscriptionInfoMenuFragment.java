/*
 * Adds a Subscription entry to the options menu that starts the payment activity and fills in a
 * report when chosen. onAttach sets the entry's title, icon, order, id and extras.
 * onPrepareOptionsMenu shows it only to registered users who lack the full version.
 */
package com.ixsarix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.report.Report;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.QuaveVexIntents;

public class SubscriptionInfoMenuFragment extends MenuFragment
{

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(menuId);
        if (menuItem != null)
        {
            boolean userRegistered = PreferenceUtils.getBoolean(getActivity(), "user_registered");
            ConfigManager configManager = ConfigManager.getInstance(getActivity());
            boolean hasFullVersion = configManager.isFullVersion();
            
            // The entry is hidden when the full version is present; otherwise it is visible only
            // when user_registered is true.
            menuItem.setVisible(hasFullVersion ? false : userRegistered);
        }
    }

    @Override
    protected boolean prepareReport(Report aReport)
    {
        aReport.putField("event", "application_header_context_menu");
        aReport.putField("feature", "General");
        aReport.putField("category", "Application");
        aReport.putField("action", "Header - Context Menu");
        aReport.putField("interactive", "true");
        aReport.putField("userInitiated", "true");
        aReport.putField("label", "Subscription");
        return true;
    }
    
    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);
        menuTitle = activity.getText(ResourceIds.StringRes.ws_payment_sub_info);
        menuIcon = ResourceIds.DrawableRes.ws_menu_info_details;
        // The entry is placed 100 after the settings entry, and its id reuses that order value,
        // which is the id onPrepareOptionsMenu looks up.
        menuOrder = activity.getResources().getInteger(ResourceIds.IntegerRes.menu_settings) + 100;
        menuId = menuOrder;
        action = QuaveVexIntents.SHOW_PAYMENT_ACTIVITY.toString();
        Bundle menuExtras = new Bundle();
        menuExtras.putString("ga_data_trail", "SubscriptionInfoMenuFragment");
        extras = menuExtras;
    }
}
