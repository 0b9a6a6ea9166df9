package com.zenrivio.vsmandroid;

import android.content.Intent;
import android.preference.Preference;

/**
 * A part of the VSM settings screen: it handles its own preferences' changes and the results of
 * the activities it starts.
 */
public interface PreferenceHandler extends Preference.OnPreferenceChangeListener {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
