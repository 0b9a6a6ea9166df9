/*
 * Provides the Wi-Fi protection entry tile on a feature screen. onInitializeAttributes sets the
 * tile's name, icons, title, layout and target fragment and fetches the shared storage and the
 * risk manager. onStart registers this fragment with both, and onStop removes it. Storage changes
 * and risk-manager callbacks post refreshStatus, which recolours the tile from the license state,
 * the protection flag and the current risk level. A tap goes through onClick, which on API 28 and
 * above can first ask for location settings. onPrimaryAction then shows a settings dialog, starts
 * activation or runs the default action.
 */
package com.zenrivio.android.mmssuite;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.wifi.credential.BasicCredentials;
import com.zenrivio.android.wifi.credential.Credentials;
import com.zenrivio.android.wifi.result.WifiRisk;
import com.zenrivio.app.AppDialog;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.wifi.LocationSettingsHelper;
import com.zenrivio.wifi.WiFiRiskManager;
import com.zenrivio.wifi.storage.WiFiSettingsStorage;
import com.zenrivio.wifi.storage.WiFiStorageAgent;
import com.zenrivio.wifi.util.WifiUtils2;
import com.ixsarix.utils.QuaveVexIntents;

public class WiFiDialogEntryFragment extends FeatureFragment implements EditableStorage.ChangeListener, WiFiRiskManager.WiFiRiskListener {
    /**
     * Assigned in onInitializeAttributes, which must have run before onStart and onStop use it.
     */
    private WiFiSettingsStorage wifiStorage = null;
    /**
     * Fetched once through getInstance and kept if initialisation runs again.
     */
    private WiFiRiskManager wifiMonitor;
    /**
     * Tile whose background the show*State methods replace; found in onCreateView.
     */
    private View entryView;
    /**
     * Shown in onCreateView, then hidden by refreshStatus for users without the "user_registered"
     * preference.
     */
    private View summaryPane;
    // Whether both location permissions were granted when last checked
    private boolean locationPermissionGranted = true;
    
    /**
     * Builds dialog id 1, or returns null when detached, and onCreateDialog passes that on. Being
     * non-cancelable, the dialog closes only through Done.
     */
    private Dialog createSettingsDialog() {
        Activity activity = getActivity();

        Dialog settingsDialog = null;
        if(activity != null) {
            AppDialog.DialogBuilder settingsDialogBuilder = new AppDialog.DialogBuilder(getActivity());
            View content = getLayoutInflater().inflate(ResourceIds.LayoutRes.wifi_popup_auto_preference, null);
            settingsDialogBuilder.setCancelable(false);
            settingsDialogBuilder.setButton(ResourceIds.StringRes.btn_done, 1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Read at click time, so a toggle made inside the dialog's content is taken
                    // into account.
                    boolean isWiFiProtectionOn = WiFiStorageAgent.getSharedStorage(activity)
                            .getBoolean("WiFiprotection", false);
                    dialog.dismiss();
                    if(isWiFiProtectionOn) {
                        // Calls the superclass primary action directly, skipping this class's override so
                        // the settings dialog is not shown again.
                        WiFiDialogEntryFragment.super.onPrimaryAction();
                    }
                }
            });
            settingsDialogBuilder.setView(content);
            settingsDialogBuilder.setTitle(ResourceIds.StringRes.wifi_popup_settings_title);
            settingsDialog = settingsDialogBuilder.create();
        }
        return settingsDialog;
    }

    /**
     * Posted so callers on any thread can use it; the background changes on the next UI loop pass.
     */
    private void showLastEntryBackground() {
        UiThread.post(new Runnable() {
            public void run() {
                entryView.setBackgroundResource(ResourceIds.DrawableRes.bg_entry_last);
            }
        });
    }

    /**
     * Low risk shares the background used when the feature is enabled but the flag is off.
     */
    private void showSafeState() {
        showLastEntryBackground() ;
    }

    private void showMediumRiskState() {
        UiThread.post(new Runnable() {
            public void run() {
                Context context = getContext();
                if(context != null) {
                    entryView.setBackgroundResource(ResourceIds.DrawableRes.sa_wifi_dialog_bg);
                    // The cast requires sa_wifi_dialog_bg to load as a GradientDrawable; setColor
                    // then tints the shape without changing its outline.
                    GradientDrawable background = (GradientDrawable) entryView.getBackground();
                    background.setColor(ContextCompat.getColor(getContext(), ResourceIds.ColorRes.wifi_top_color_orange));
                }
            }
        });
    }

    private void showHighRiskState() {
        UiThread.post(new Runnable() {
            public void run() {
                Context context = getContext();
                if(context != null) {
                    entryView.setBackgroundResource(ResourceIds.DrawableRes.sa_wifi_dialog_bg);
                    GradientDrawable background = (GradientDrawable) entryView.getBackground();
                    background.setColor(ContextCompat.getColor(getContext(), ResourceIds.ColorRes.wifi_top_color_red));
                }
            }
        });
    }

    private void refreshStatus() {
        Context context = getContext();
        // Skips the work while detached, since posted callbacks can run after the fragment has
        // left its activity.
        if((context != null) && isAdded()) {
            boolean isRegistered = PreferenceUtils.getBoolean(getActivity(), "user_registered");
            if (!isRegistered) {
                summaryPane.setVisibility(View.GONE);
            } else {
                summaryPane.setVisibility(View.VISIBLE);
            }

            // True only when the license enables the feature and the flag is off. For example, an
            // enabled license with the flag false gives the last-entry background whatever the
            // risk level.
            boolean isPremiumFeatureFoFree = new ComponentRegistrar(context)
                    .isFeatureEnabled(context.getString(ResourceIds.StringRes.feature_wifi_protection))
                    && !wifiStorage.getBoolean("WiFiprotection", false);
            if(isPremiumFeatureFoFree) {
                showLastEntryBackground();
            } else {
                // Reached when the flag is on or the feature is not enabled; in both cases the
                // risk level picks the colour.
                WifiRisk.RiskLevel riskLevel = this.wifiMonitor.getRiskLevel();
                switch (riskLevel) {
                    case Low:
                        showSafeState();
                        break;
                    case Medium:
                        showMediumRiskState();
                        break;
                    case High:
                        showHighRiskState();
                        break;
                    // Any level other than Low, Medium or High falls back to the safe look.
                    default:
                        showSafeState();
                        break;
                }
            }
        }
    }

    private void requestWifiAccess() {
        // Below API 28 this does nothing, and onClick only calls it on API 28 and above.
        if (Build.VERSION.SDK_INT >= 28) {
            LocationSettingsHelper.requestLocationSettings(getContext(),this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listeners are removed in onStop, so changes made while stopped are only picked up by
        // this redraw.
        refreshStatus();
    }

    @Override
    public void onStop() {
        // Mirror of the registrations in onStart(). wifiStorage is never null-checked, so
        // onInitializeAttributes must have run first.
        this.wifiStorage.removeListener(this);
        if (this.wifiMonitor != null) {
            this.wifiMonitor.removeListener(this);
        }
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the view from layoutResId, which onInitializeAttributes set.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        summaryPane = view.findViewById(ResourceIds.IdRes.summaryPane);
        summaryPane.setVisibility(View.VISIBLE);
        if (view != null) {
            entryView = view.findViewById(ResourceIds.IdRes.entry);
        }
        updateFeature(isFeatureEnabled());
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(Log2.isLoggable("WiFiDialogEntryFragment", Log.DEBUG)) {
            Log2.debug("WiFiDialogEntryFragment",
                    "requestCode = " + requestCode + "   resultCode = "+ resultCode);
        }
        // Location settings were turned on: handle the pending entry click again
        if (Build.VERSION.SDK_INT >= 28) {
            if (requestCode == 5016) {
                if (resultCode == Activity.RESULT_OK) {
                    // Replays the tap with the fragment's root view as the clicked view.
                    onClick(getView());
                }
            }
        }
    }

    @Override
    public void onStorageChanged(EditableStorage editableStorage, String key) {
        // Only these two keys trigger a redraw; changes to any other key are ignored.
        if(key.equals("WiFiprotection")
                || key.equals("accesibility_enabled")) {
            UiThread.post(new Runnable() {
                public void run() {
                    refreshStatus();
                }
            });
        }
    }

    @Override
    public void onConnect(BasicCredentials basicCredentials) {
        // Posted so the view updates in refreshStatus run on the UI thread, whichever thread
        // delivers the callback.
        UiThread.post(new Runnable() {
            public void run() {
                refreshStatus();
            }
        });
    }

    @Override
    public void onRiskChanged(Credentials oldCredentials, WifiRisk wifiRisk, Object callbackObj) {
        UiThread.post(new Runnable() {
            public void run() {
                refreshStatus();
            }
        });
    }

    @Override
    public void onConnectionLost() {
        UiThread.post(new Runnable() {
            public void run() {
                refreshStatus();
            }
        });
    }
    
    /**
     * Delegates to LocationSettingsHelper, so the tile asks for the same permissions as the
     * location request.
     */
    public String[] getRequiredPermissions() {
        return LocationSettingsHelper.getRequiredPermissions();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 1 is handled; any other id yields null.
        Dialog dlg = null;
        switch (id) {
            case 1:
                dlg = createSettingsDialog();
                break;
            default:
                break;

        }
        return dlg;
    }
    
    @Override
    public boolean onPrimaryAction() {
        // Checks again only when the value cached in onStart was false. If both permissions have
        // been granted since, it broadcasts that and replays the tap through onClick, skipping the
        // branches below. Example: permissions denied at onStart and granted later give broadcast,
        // onClick and true.
        if (locationPermissionGranted == false) {
            locationPermissionGranted = PermissionUtil.hasAllRuntimePermissions(getContext(),
                    new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION });
            if (locationPermissionGranted) {
                getContext().sendBroadcast(new Intent("com.zenrivio.permission.ACCESS_FINE_LOCATION_GRANTED"));
                onClick(getView());

                return true;
            }
        }

        // Feature enabled with the flag off opens the settings dialog, a disabled feature starts
        // activation, and only an enabled feature with the flag on reaches the default action.
        boolean isPremiumFeatureFoFree = !wifiStorage.getBoolean("WiFiprotection", false)
                && isFeatureEnabled();
        if(isPremiumFeatureFoFree) {
            showDialog(1);
            return true;
        } else if (!isFeatureEnabled()) {
            startAction(QuaveVexIntents.ACTIVATE_PHONE.toString());
            return true;
        }
        return super.onPrimaryAction();
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        // The base class reads these fields to build and label the tile and to open
        // WiFiSecurityMainFragment.
        featureName = context.getString(ResourceIds.StringRes.feature_wifi_protection) ;
        iconId = ResourceIds.DrawableRes.ic_wifi_protect;

        title = context.getText(ResourceIds.StringRes.mms_wifi_main_title );
        disabledIconId = ResourceIds.DrawableRes.ic_wifi_protect_disabled;

        fragmentClassName = WiFiSecurityMainFragment.class.getName();
        layoutResId = ResourceIds.LayoutRes.sa_wifi_dialog_entry_layout;

        wifiStorage = WiFiStorageAgent.getSharedStorage(context);
        // Keeps an existing manager so listeners registered in onStart stay on the same instance.
        if (this.wifiMonitor == null) {
            this.wifiMonitor = WiFiRiskManager.getInstance(context);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // wifiMonitor is null-checked here and in onStop(), but refreshStatus dereferences it without
        // a check.
        if (this.wifiMonitor != null) {
            this.wifiMonitor.addListener(this);
        }
        this.wifiStorage.addListener(this);
        // Caches the location permission state so onPrimaryAction() can tell whether it changed since.
        locationPermissionGranted = PermissionUtil.hasAllRuntimePermissions(getContext(),
                new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION });
    }

    @Override
    public void onClick(View v) {
        // need check current version is 9.0 or not.
        if (Build.VERSION.SDK_INT >= 28) {
            //has the permissions, but user didn't turn on the location setting.
            if (PermissionUtil.hasAllRuntimePermissions(getContext(),
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}) && !WifiUtils2.isLocationEnabled(getContext())) {
                // This is the only case where the tap is diverted; a RESULT_OK from location
                // settings later replays it through onActivityResult.
                requestWifiAccess();
            } else if (PermissionUtil.hasAllRuntimePermissions(getContext(),
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}) && WifiUtils2.isLocationEnabled(getContext())) {
                // This branch and the next both pass the tap to the base class, including when
                // permissions are missing.
                super.onClick(v);
            }else {
                super.onClick(v);
            }
        } else {
            super.onClick(v);
        }
    }
}
