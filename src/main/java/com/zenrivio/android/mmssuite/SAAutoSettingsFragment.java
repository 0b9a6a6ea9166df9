/*
 * Shows a preference screen whose protection checkbox mirrors the "protection" flag in
 * SAStorageAgent, shown as checked only when that flag is true and the browser is not restricted.
 * onStart registers the fragment as a storage listener and syncs the checkbox, onStop unregisters
 * it, and any storage change re-syncs it in between. A click on the checkbox writes the inverse of
 * the current effective state back to storage. If that turns protection on while the browser is
 * restricted, the click also opens a guide screen for enabling accessibility.
 */
package com.zenrivio.android.mmssuite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;

import com.zenrivio.android.browser.BrowserUtils;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.resources.ResourceIds;
import com.ixsarix.utils.StringFormatter;

public class SAAutoSettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, EditableStorage.ChangeListener {

    /**
     * Fills the guide intent with an icon, title, description, a base-activity intent, the app's
     * short name, a feature label and formatted step text, then starts it.
     */
    private void showAccessibilityGuide(Activity activity) {
        Intent intent = GuideIntentFactory.create(activity, "mcafee.intent.action.accessibility_guide");
        // setFlags replaces any flags the factory may already have set on this intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("icon", ResourceIds.DrawableRes.accessibility_icon_web_protect);
        intent.putExtra("title", getString(ResourceIds.StringRes.sa_as_guide_title));
        intent.putExtra("desc", getString(ResourceIds.StringRes.sa_as_guide_description));
        intent.putExtra("base-activity", new Intent("mcafee.intent.action.main.sa"));
        String productName = activity.getString(ResourceIds.StringRes.app_short_name);
        intent.putExtra("product-name", productName);
        intent.putExtra("initiate-feature", "Web Protection");
        // The product name is the only argument substituted into the steps template.
        intent.putExtra("steps", StringFormatter.format(getString(ResourceIds.StringRes.steps_enable_accessibility), new String[]{productName}));
        startActivity(intent);
    }

    /**
     * A restricted browser reads as off even when the stored flag is true, and a missing flag
     * defaults to false.
     */
    private boolean isProtectionEnabled(Context context) {
        return !BrowserUtils.isBrowserRestricted(getContext()) && SAStorageAgent.getInstance(context).getBoolean("protection", false);
    }

    private void updateProtectionPreference() {
        FragmentActivity activity = getActivity();
        // When getActivity() returns null, the checkbox is left unchanged.
        if (activity != null) {
            CheckBoxPreference preference = (CheckBoxPreference) findPreference("sa_pref_protection_settings_key");
            // Same test as isProtectionEnabled, with storage read through the activity.
            preference.setChecked(!BrowserUtils.isBrowserRestricted(getContext()) && SAStorageAgent.getInstance(activity).getBoolean("protection", false));
            // Both listeners are attached again on every refresh.
            preference.setOnPreferenceChangeListener(this);
            preference.setOnPreferenceClickListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Must reach the same storage instance used in onStart, so this fragment gets no callbacks
        // while stopped.
        SAStorageAgent.getInstance(getActivity()).removeListener(this);
    }

    @Override
    public void onStorageChanged(EditableStorage editableStorage, String str) {
        updateProtectionPreference();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            addPreferencesFromResource(ResourceIds.XmlRes.preference_sa_popup);
        } catch (Exception e) {
            // the screen stays without these preferences
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // This listener is paired with the removal in onStop(). The checkbox is also refreshed here,
        // because changes made while the listener was off were never seen.
        SAStorageAgent.getInstance(getActivity()).addListener(this);
        updateProtectionPreference();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object obj) {
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean result = true;
        FragmentActivity activity = getActivity();
        if (activity != null && "sa_pref_protection_settings_key".equals(preference.getKey())) {
            boolean enable;
            // The inverse is taken from the effective state, not the raw stored flag.
            if (!isProtectionEnabled(activity)) {
                enable = true;
            } else {
                enable = false;
            }
            SAStorageAgent.getInstance(activity).getEditor().putBoolean("protection", enable).commit();
            if (enable && BrowserUtils.isBrowserRestricted(getContext())) {
                showAccessibilityGuide(activity);
                return result;
            }
        }
        // Reached for other keys, a null activity, turning protection off, or enabling while the
        // browser is unrestricted.
        return false;
    }
}
