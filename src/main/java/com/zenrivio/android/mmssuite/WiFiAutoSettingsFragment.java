/*
 * Shows a checkbox preference that mirrors the "WiFiprotection" flag in the shared Wi-Fi storage.
 * onCreatePreferences inflates the screen and binds the checkbox, and onResume sets its state from
 * storage and then registers this fragment as its change listener. When the user ticks it while
 * SAComponent reports missing permissions, onPreferenceChange rejects the change and starts a
 * permission request. The permission callback writes the flag as true only if every permission was
 * granted, and otherwise shows a toast.
 */
package com.zenrivio.android.mmssuite;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.ToastFactory;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.wifi.storage.WiFiStorageAgent;

public class WiFiAutoSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    /**
     * Bound in onCreatePreferences and read in onResume; its key must match the one tested in
     * onPreferenceChange.
     */
    private CheckBoxPreference wifiProtectionPreference;
    
    /**
     * Reports the stored flag only when no required permission is missing, and false otherwise, so
     * the checkbox shows off until permissions exist even if storage holds true; an absent key
     * also gives false.
     */
    private boolean isWiFiProtectionEnabled(Context wifiSettingsStorage) {
        boolean wifiProtection = false;
        
        if(!SAComponent.lacksRequiredPermissions(wifiSettingsStorage)) {
            wifiProtection = WiFiStorageAgent.getSharedStorage(wifiSettingsStorage)
                    .getBoolean("WiFiprotection", false);
        }
        return wifiProtection;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        try {
            // Runs on every resume, so a flag written by the permission callback while the request
            // was showing appears when the screen comes back.
            wifiProtectionPreference.setChecked(isWiFiProtectionEnabled(getActivity()));
            wifiProtectionPreference.setOnPreferenceChangeListener(this);
        } catch (Exception e) {}
    }


    @Override
    protected void onCreatePreferences(Bundle savedInstanceState) {
        super.onCreatePreferences(savedInstanceState);
        try {
            addPreferencesFromResource(ResourceIds.XmlRes.preference_wifi_popup);
            wifiProtectionPreference = (CheckBoxPreference) findPreference("wifi_pref_protection_settings_key");
        } catch (Exception e) {}
    }
    
    protected void showPermissionRequest() {
        final Activity activity = getActivity();
        
        if(activity != null) {
            // This first report carries only the permissions still denied and null results, since
            // no answer exists yet; the callback reports again with the permissions actually
            // requested and their results.
            PermissionUtil.reportPermissionEvent(activity, "Wi-Fi Security",
                    PermissionUtil.filterDeniedPermissions(activity, SAComponent.getRequiredPermissions()), null);
            
            ((BaseActivity) activity).requestPermissions(SAComponent.getRequiredPermissions(), new BaseActivity.PermissionCallback() {
                @Override
                public void onPermissionsResult(String[] requestPermissions,
                        boolean[] grantResults, String[] realRequestPermissions, boolean[] results) {
                    PermissionUtil.reportPermissionEvent(activity.getApplicationContext(),
                            "Wi-Fi Security", realRequestPermissions, results);
                    // A single denied entry in grantResults is enough to skip the write and show
                    // the toast instead.
                    if(PermissionUtil.allTrue(grantResults)) {
                        WiFiStorageAgent.getSharedStorage(activity).getEditor().putBoolean("WiFiprotection", true).commit();
                    }
                    else {
                        Log2.debug("EntryFragment", "show no permission toast.");
                        ToastFactory.createWithResId(WiFiAutoSettingsFragment.this.getActivity(), ResourceIds.StringRes.ws_no_permissions_tips, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Activity activity = getActivity();
        
        if(activity != null) {
            // The key and Boolean checks keep other preferences and unexpected value types from
            // touching storage.
            if("wifi_pref_protection_settings_key".equals(preference.getKey())
                    && newValue != null && newValue instanceof Boolean) {
                // The value is committed before the permission check, so ticking without
                // permissions still stores true while the checkbox stays unchecked.
                WiFiStorageAgent.getSharedStorage(activity).getEditor().putBoolean("WiFiprotection", (boolean) newValue).commit();
                if((boolean) newValue && SAComponent.lacksRequiredPermissions(activity)) {
                    try {
                        showPermissionRequest();
                    } catch (Exception e) {}
                    // Returning false rejects the change, so the checkbox keeps its old state; it
                    // follows the stored flag again on the next onResume.
                    return false;
                }
            }
        }
        // Unticking, other keys and a detached fragment all accept the change.
        return true;
    }
}
