package com.zenrivio.vsmandroid;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.vsm.config.ConfigPaths;

import java.util.ArrayList;
import java.util.List;

/**
 * A VSM settings pane that the main VSM settings screen opens: each part of it (a
 * PreferenceHandler) handles its own preferences' changes and activity results.
 */
public class SettingsBaseFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    private final List<PreferenceHandler> handlers = new ArrayList<PreferenceHandler>();

    /**
     * A VSM setting changed on the screen (101 = message scan, 102 = app scan, 106 = scan path).
     */
    public static void notifySettingChanged(Context context, int settingId) {
        ConfigPaths.notifyChanged();
    }

    protected void addHandler(PreferenceHandler handler) {
        handlers.add(handler);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        for (PreferenceHandler h : handlers) {
            if (h.onPreferenceChange(preference, newValue)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (PreferenceHandler h : handlers) {
            if (h.onActivityResult(requestCode, resultCode, data)) {
                return;
            }
        }
    }
}
