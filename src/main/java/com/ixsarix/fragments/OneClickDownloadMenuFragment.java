/*
 * Adds a one-click download entry to the options menu. Its visibility is recomputed from
 * registration, subscription expiry and config flags each time the menu is prepared. Selecting it
 * starts the uptrade flow when the uptrade flags match; otherwise the base menu action runs with
 * the extras set up here. The menu id is set equal to the menu order.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.resources.R;
import com.zenrivio.report.Report;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.UptradeUtils;

public class OneClickDownloadMenuFragment extends MenuFragment {

	private MenuItem oneClickMenuItem = null;
	
	/**
	 * Visible only for a registered user when either condition holds. The first is that one-click
	 * download is enabled and the subscription has not expired. The second is that uptrade is
	 * supported with subscription type 2, or uptrade for inactive subscriptions is enabled. Does
	 * nothing until onPrepareOptionsMenu has found the item.
	 */
	private void updateMenuVisibility()
	{
		if (oneClickMenuItem != null)
		{
			final Activity activity = getActivity();
			if ( null != activity) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {	
						
							ComponentRegistrar registrar = new ComponentRegistrar(getActivity());
							// Milliseconds until expiry, negative once it has passed. For example,
							// an expiry 1000 ms away gives 1000, which satisfies the > 0 check.
							long expiredTimeleft = registrar.getSubscriptionExpiryTime() - System.currentTimeMillis();
							boolean isUserRegistered = PreferenceUtils.getBoolean(activity,
									"user_registered");
							boolean isOneClickEnabled = ConfigManager.getInstance(activity)
									.isEnabled(ConfigManager.Configuration.ONECLICK_DOWNLOAD_ENABLED);

							boolean isUptradeSupported = ConfigManager
									.getInstance(activity)
									.isEnabled(ConfigManager.Configuration.UPTRADE_SUPPORTED);
							boolean isUptradeInActive = ConfigManager
									.getInstance(activity)
									.isEnabled(ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION);
							
							if (Log2.isLoggable("OneClickDownloadMenuFragment", Log.DEBUG)) {
								Log2.debug("OneClickDownloadMenuFragment",
										"the config is + " + isOneClickEnabled);
								Log2.debug("OneClickDownloadMenuFragment",
										"the expired time from now is + "
												+ expiredTimeleft);
							}
							
							oneClickMenuItem.setVisible(isUserRegistered
									&& ((isOneClickEnabled && expiredTimeleft > 0 )|| 
											((isUptradeSupported && 
											(registrar.getSubscriptionType() == 2)||
											(isUptradeInActive ) ))));
						
					}
				});
			}
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// findItem returns null if no item has this id, and updateMenuVisibility then does
		// nothing.
		oneClickMenuItem = menu.findItem(menuId);

		updateMenuVisibility();
	}
	
	@Override
	protected boolean prepareReport(Report report) {
		
		// Fields attached to the menu-selection report; returning true lets the report proceed.
		report.put("event", "application_header_context_menu");
		report.put("feature", "General");
		report.put("category", "Application");
		report.put("action", "Header - Context Menu");
		report.put("interactive", "true");
		report.put("userInitiated", "true");
		report.put("label", "One click download");
		return true;
	}
	
	@Override
	public boolean onActionSelected() {
		ComponentRegistrar registrar = new ComponentRegistrar(getActivity());
		
		boolean isUptradeSupported = ConfigManager
				.getInstance(getActivity())
				.isEnabled(ConfigManager.Configuration.UPTRADE_SUPPORTED);
		boolean isuptradForInActive = ConfigManager
				.getInstance(getActivity())
				.isEnabled(ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION);
		// The same uptrade condition as the second half of the visibility rule. Only this branch
		// calls reportMenuSelected itself; the else branch leaves it to the base action.
		if ( (isUptradeSupported && registrar.getSubscriptionType() == 2)
				|| isuptradForInActive) {
			UptradeUtils.startUptrade(getActivity());
			reportMenuSelected();
			return true;
		} else {
			return super.onActionSelected();
		}
	}

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        menuTitle = context.getText(R.string.one_click_menu_text);
        // The order is placed 300 after the settings entry. For example, a settings value of 100
        // gives order 400 and id 400.
        menuOrder = context.getResources().getInteger(R.integer.menu_settings) + 300;
        menuId = menuOrder;
        menuIcon = R.drawable.ws_one_click;
        Bundle bundle = new Bundle();
		// The trigger extra carries 2 for use by the base action.
		bundle.putInt(
				"mcafee.intent.action.ixsarix.oneclickdownload_extra_trigger",
				2);
        extras = bundle;
    }

}
