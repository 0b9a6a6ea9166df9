package com.zenrivio.fragment.toolkit;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.util.SparseArray;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.fragment.PreferenceFragmentEx;
import com.zenrivio.preference.ListPreference;

/**
 * A settings section: the preferences of preferencesXml, titled screenTitle, shown as a pane
 * known by its tag.
 */
public class PreferenceFragment extends PreferenceFragmentEx implements CountableFragment {

    /**
     * The preferences XML inflated when the section is created; 0 means none.
     */
    protected int preferencesXml = 0;

    /**
     * The section's title.
     */
    protected CharSequence screenTitle = null;

    /**
     * The licence features ("a|b") the section belongs to.
     */
    protected String featureKeys = null;

    /** The shared preferences the screen's preferences are kept in; null for the default ones. */
    protected String preferencesName = null;

    private boolean attributesInitialized = false;
    private final SparseArray<Dialog> dialogs = new SparseArray<Dialog>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!attributesInitialized) {
            attributesInitialized = true;
            onInitializeAttributes(context);
        }
    }

    /**
     * Called once when attached: subclasses set preferencesXml, screenTitle and featureKeys here.
     */
    protected void onInitializeAttributes(Context context) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreatePreferences(savedInstanceState);
    }

    /**
     * Builds the preferences; the default inflates preferencesXml.
     */
    protected void onCreatePreferences(Bundle savedInstanceState) {
        if (preferencesXml != 0) {
            try {
                if (preferencesName != null) {
                    getPreferenceManager().setSharedPreferencesName(preferencesName);
                }
                addPreferencesFromResource(preferencesXml);
                removeUnavailable(getPreferenceScreen());
            } catch (Exception e) {
                Log2.warn("PreferenceFragment", "addPreferencesFromResource", e);
            }
        }
    }

    private static void removeUnavailable(PreferenceGroup group) {
        for (int i = (group != null) ? group.getPreferenceCount() - 1 : -1; i >= 0; i--) {
            Preference pref = group.getPreference(i);
            if (pref instanceof ListPreference && !((ListPreference) pref).isAvailable()) {
                group.removePreference(pref);
            } else if (pref instanceof PreferenceGroup) {
                removeUnavailable((PreferenceGroup) pref);
            }
        }
    }

    public CharSequence getTitle() {
        return screenTitle;
    }

    @Override
    public String getUniqueTag() {
        return getTag();
    }

    @Override
    public String getLevelPreference() {
        return null;
    }

    public boolean showDialog(int id) {
        if (getActivity() == null) {
            return false;
        }
        Dialog dialog = dialogs.get(id);
        if (dialog == null) {
            dialog = onCreateDialog(id);
            if (dialog == null) {
                return false;
            }
            dialogs.put(id, dialog);
        }
        dialog.show();
        return true;
    }

    public void removeDialog(int id) {
        Dialog dialog = dialogs.get(id);
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialogs.remove(id);
        }
    }

    protected Dialog onCreateDialog(int id) {
        return null;
    }
}
