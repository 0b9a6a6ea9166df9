/*
 * On each resume, asks the user to make this app a device administrator when every precondition
 * holds: it shows a toast, marks the prompt as shown and starts the enable flow through
 * DeviceManager. The preconditions are an attached activity, StateManager allowing the prompt, a
 * ConfigManager instance, SDK 16 or later, and a paid or free-unlimited product. The admin must
 * also not be active yet, the EWS component must be enabled and the "user_registered" preference
 * must be set.
 */
package com.quavevex.suite.fragments;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.fragment.toolkit.ActionFragment;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.managers.DeviceManager;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DisplayUtils;

public class DAFragment extends ActionFragment {

    private void checkDeviceAdminPrompt() {
        final FragmentActivity context = getActivity();
        if (context != null) {
            final StateManager stateManager = StateManager.getInstance(context);
            final boolean shouldShowDeviceAdmin
                    = stateManager.shouldShowDeviceAdmin();
            // When StateManager says not to prompt, nothing else is evaluated or logged.
            if(shouldShowDeviceAdmin) {
                final ConfigManager cm = ConfigManager.getInstance(context);
                if (cm != null) {
                    final boolean isFreeUnlimitedProduct
                            = cm.getBooleanConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT);
                    // Example: a free product that is not free-unlimited fails the second
                    // condition and is never prompted. A paid product on SDK 16 or later qualifies
                    // if the admin is inactive, EWS is on and the user is registered.
                    if (CommonPhoneUtils.getSDKVersion(context) >= 16
                            && (isFreeUnlimitedProduct || !cm.isFree())
                            && !DeviceManager.getInstance((Context) context)
                            .isAdminActive()
                            && MSSComponentConfig.EWS.isEnabled(context)
                            && PreferenceUtils.getBoolean(context, "user_registered")) {
                        DisplayUtils.showToast(
                                context, Constants.ToastID.ACENTER_DEVICE_ADMIN,
                                Toast.LENGTH_LONG);
                        // The prompt is recorded as shown in StateManager before the activation
                        // flow is started.
                        stateManager.setDaShown(true);
                        DeviceManager.getInstance((Context) context)
                                .enableAdmin(context);
                    }

                    // Debug logging re-evaluates each condition, including shouldShowDeviceAdmin
                    // after a possible setDaShown, so logged values can differ from those used in
                    // the decision above.
                    if (Log2.isLoggable("DAFragment", Log.DEBUG)) {
                        Log2.debug("DAFragment",
                                "isFreeUnlimitedProduct = "
                                        + isFreeUnlimitedProduct);
                        Log2.debug("DAFragment",
                                "DeviceIdUtils.getSDKVersion(context) = "
                                        + CommonPhoneUtils.getSDKVersion(context));
                        Log2.debug("DAFragment",
                                "cm.isFree() = " + cm.isFree());
                        Log2.debug(
                                "DAFragment",
                                "DeviceManager.getInstance(context).isWSAdminEnabled() = "
                                        + DeviceManager
                                        .getInstance((Context) context)
                                        .isAdminActive());
                        Log2.debug("DAFragment",
                                "MSSComponentConfig.EWS.isEnabled(context) = "
                                        + MSSComponentConfig.EWS
                                        .isEnabled(context));

                        Log2.debug(
                                "DAFragment",
                                "shouldShownDeviceAdmin = "
                                        + StateManager.getInstance(
                                        context).shouldShowDeviceAdmin());
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        Log2.debug("DAFragment", "onResume");
        super.onResume();
        // The check runs on every resume, so the prompt can repeat until the admin is active or
        // another condition stops holding.
        checkDeviceAdminPrompt();
    }

}
