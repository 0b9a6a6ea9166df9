package com.zenrivio.vsmandroid;

import android.content.Context;
import android.os.Bundle;

import com.zenrivio.resources.R;

/**
 * The manual scan's profile (quick, full or custom, and what a custom scan covers), opened from
 * the VSM settings screen's profile entry.
 */
public class VsmProfileDialogFragment extends SettingsBaseFragment {

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        preferencesXml = R.xml.preference_vsm;
        screenTitle = context.getText(R.string.vsm_scan_profile_custom_s);
    }

    @Override
    protected void onCreatePreferences(Bundle savedInstanceState) {
        super.onCreatePreferences(savedInstanceState);
        addHandler(OdsPreferenceController.create(this, this));
    }
}
