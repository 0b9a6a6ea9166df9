/*
 * Drives a single menu item that opens login for unregistered users and payment info for
 * registered ones. The item is looked up when the options menu is created, and its visibility and
 * title then follow the force-registration config and the user_registered preference. A
 * loginRequested flag lets only the first selection launch anything until the next resume or menu
 * rebuild.
 */
package com.ixsarix.fragments;

import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.QuaveVexIntents;

public class LogInActionBarFragment extends MenuFragment {
	private MenuItem loginMenuItem = null;
	private boolean loginRequested = false;

	/**
	 * Visibility comes from the config first, then a registered user on an API below HONEYCOMB_MR2
	 * has the item hidden in any case. Example: not forced, registered, newer API gives a visible
	 * item with the payment-info title.
	 */
	private void updateLoginMenu(){
		FragmentActivity activity = getActivity();

        if (activity != null && this.loginMenuItem != null) {
        	boolean registrationForced = ConfigManager.getInstance(
        			activity).getBooleanConfig(ConfigManager.Configuration.FORCE_REGISTRATION);
        	this.loginMenuItem.setVisible(!registrationForced);
        	if(PreferenceUtils.getBoolean(activity, "user_registered")){
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                    this.loginMenuItem.setVisible(false);
                } else {
                    this.loginMenuItem.setTitle(ResourceIds.StringRes.ws_payment_sub_info);
                }
            }
            else{
                this.loginMenuItem.setTitle(ResourceIds.StringRes.main_menu_login);
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Clears the guard so the item works again after returning from the launched screen.
        this.loginRequested = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        this.loginMenuItem = menu.findItem(this.menuId);
        this.loginRequested = false;
        updateLoginMenu();
    }

    /**
     * Returns false for a repeated tap, when no activity is attached, or when launchAction fails.
     */
    @Override
    public boolean onActionSelected() {
        boolean retVal = false;

        reportMenuSelected();

        if (!this.loginRequested) {
            this.loginRequested = true;

            FragmentActivity activity = getActivity();
            
            if (activity != null) {
            	if(PreferenceUtils.getBoolean(activity, "user_registered"))
            		retVal = launchAction(QuaveVexIntents.SHOW_PAYMENT_ACTIVITY.toString());
            	else 
                    retVal = launchAction(QuaveVexIntents.ACTIVATE_PHONE.toString());
            }
        }

        return retVal;
    }
}
