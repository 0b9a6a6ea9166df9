package com.zenrivio.vsmandroid;

import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.format.DateFormat;

import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.vsm.config.ConfigPaths;
import com.zenrivio.vsm.config.Settings2;

import java.util.ArrayList;
import java.util.Calendar;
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

    public Context getHostContext() {
        return getActivity();
    }

    /** Shows the setting's on/off state in the check box of prefKey. */
    public Preference bindSwitchPreference(String prefKey, String group, String key, Preference.OnPreferenceChangeListener listener) {
        CheckBoxPreference pref = (CheckBoxPreference) findPreference(prefKey);
        pref.setChecked(Settings2.getInstance(getActivity()).getBoolean(group, key, true));
        pref.setOnPreferenceChangeListener(listener);
        return pref;
    }

    public Preference bindScheduleTypePreference(String prefKey, String group, String key, Preference.OnPreferenceChangeListener listener) {
        return bindList(prefKey, Settings2.getInstance(getActivity()).getInt(group, key, 1), listener);
    }

    /** An interval of 1 means the schedule is off: the interval kept under lastKey is shown. */
    public ListPreference bindIntervalPreference(String prefKey, String group, String key, String lastKey,
            Preference.OnPreferenceChangeListener listener) {
        Settings2 settings = Settings2.getInstance(getActivity());
        int interval = settings.getInt(group, key, 2);
        return bindList(prefKey, interval == 1 ? settings.getInt(group, lastKey, 2) : interval, listener);
    }

    public ListPreference bindDayPreference(String prefKey, String group, String key, Preference.OnPreferenceChangeListener listener) {
        return bindList(prefKey, Settings2.getInstance(getActivity()).getInt(group, key, 1), listener);
    }

    public TimePickerPreference bindTimePreference(String prefKey, String group, String key, Preference.OnPreferenceChangeListener listener) {
        TimePickerPreference pref = (TimePickerPreference) findPreference(prefKey);
        if (pref != null) {
            int time = Settings2.getInstance(getActivity()).getInt(group, key, 0);
            pref.setTime(time);
            pref.setSummary(formatTime(time));
            pref.setOnPreferenceChangeListener(listener);
        }
        return pref;
    }

    /** The list of prefKey showing value; null when the screen doesn't show it. */
    private ListPreference bindList(String prefKey, int value, Preference.OnPreferenceChangeListener listener) {
        ListPreference pref = (ListPreference) findPreference(prefKey);
        if (pref != null) {
            pref.setValue(String.valueOf(value));
            pref.setSummary(pref.getEntry());
            pref.setOnPreferenceChangeListener(listener);
        }
        return pref;
    }

    /** A time of day in seconds since midnight, in the device's time format. */
    public String formatTime(int value) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, value / 3600);
        calendar.set(Calendar.MINUTE, value % 3600 / 60);
        return DateFormat.getTimeFormat(getActivity()).format(calendar.getTime());
    }
}
