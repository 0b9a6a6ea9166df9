package com.zenrivio.csf.fragments;

import android.content.Context;
import android.os.Bundle;

import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.resources.ResourceIds.StringRes;
import com.zenrivio.resources.ResourceIds.XmlRes;

/**
 * The call and SMS filter's settings pane: the filter rules, kept in "csf.settings" where the
 * filter frames read them, and the entries of the black, white and keyword lists.
 */
public class CSFSettingsFragment extends PreferenceFragment {
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        preferencesXml = XmlRes.csf_settings;
        screenTitle = context.getText(StringRes.csf_filter_rules_title_with_no_sms);
        featureKeys = "csf";
    }

    @Override
    protected void onCreatePreferences(Bundle savedInstanceState) {
        getPreferenceManager().setSharedPreferencesName("csf.settings");
        super.onCreatePreferences(savedInstanceState);
    }
}
