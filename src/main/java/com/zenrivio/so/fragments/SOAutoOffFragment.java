/*
 * A preference screen with one on/off switch bound to the BaConfig auto-extend setting: its
 * checked state is read from BaConfig when created, and each change is written back.
 */
package com.zenrivio.so.fragments;

import android.os.Bundle;
import android.preference.Preference;

import com.zenrivio.batteryadvisor.storage.BaConfig;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.preference.OnOffPreference;
import com.zenrivio.resources.ResourceIds;

public class SOAutoOffFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    private boolean isAutoOffEnabled() {
        return BaConfig.isAutoExtend(getActivity());
    }

    @Override
    protected void onCreatePreferences(Bundle savedInstanceState) {
        super.onCreatePreferences(savedInstanceState);
        // Any exception while inflating or binding is swallowed, leaving the switch without its
        // initial state or its change listener.
        try {
            addPreferencesFromResource(ResourceIds.LayoutRes.auto_extend_preference);
            OnOffPreference pref = (OnOffPreference) findPreference("so_pref_auto_extend");
            pref.setChecked(isAutoOffEnabled());
            pref.setOnPreferenceChangeListener(this);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false rejects the change. true lets the switch keep the new value, even for
        // keys or values that are not stored below.
        if (preference == null || newValue == null) return false;

        if ((preference.getKey().equals("so_pref_auto_extend")) && (newValue instanceof Boolean)) {
            BaConfig.setAutoExtend(getActivity(), (Boolean) newValue);
        }
        return true;
    }
}
