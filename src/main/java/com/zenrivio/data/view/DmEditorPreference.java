/*
 * Provides a preference that edits a monthly data limit in a custom dialog, storing the limit in
 * bytes and showing it in MB or GB. Clicking the preference opens the editor dialog, which fills
 * its field from DataStorage and tracks the chosen unit through a spinner listener. On confirm it
 * saves the converted value, notifies the change listener and refreshes the summary, which
 * getSummary formats from storage. onSaveInstanceState and onRestoreInstanceState carry an open
 * dialog's state across recreation and reopen it.
 */
package com.zenrivio.data.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.AppDialog;
import com.zenrivio.data.storage.DataStorage;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.preference.ListPreference;
import com.zenrivio.utils.CompatibilityUtils;
import com.zenrivio.widget.EditText;

public class DmEditorPreference extends ListPreference {
    private Context context = null;
    /**
     * Static and rebuilt by each constructor, so all instances share the labels of the latest one;
     * index 0 is MB and 1 is GB.
     */
    private static String[] unitLabels;

    private Dialog dialog = null;
    private EditText editor = null;
    private Spinner unitSpinner = null;
    /**
     * Last unit position chosen in the spinner, read by the confirm button to pick the byte
     * multiplier; starts at 0, meaning MB.
     */
    private int unitIndex = 0;

    public DmEditorPreference(Context context) {
        super(context);
        this.context = context;
        unitLabels = new String[] {
            this.context.getString(ResourceIds.StringRes.dm_unit_MB),
            this.context.getString(ResourceIds.StringRes.dm_unit_GB) };
    }

    public DmEditorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        unitLabels = new String[] {
            this.context.getString(ResourceIds.StringRes.dm_unit_MB),
            this.context.getString(ResourceIds.StringRes.dm_unit_GB) };
    }

    @SuppressLint("InflateParams")
    private void showEditorDialog(Bundle dialogState) {
        AppDialog.DialogBuilder builder = new AppDialog.DialogBuilder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(ResourceIds.LayoutRes.dm_preference_editor, null);
        builder.setView(view);

        editor = (EditText) view.findViewById(ResourceIds.IdRes.editor);
        if (null != editor.getText()) {
            editor.setSelection(editor.getText().length());
        }
        unitSpinner = (Spinner) view.findViewById(ResourceIds.IdRes.unit);
        com.zenrivio.widget.Button btnLeft = (com.zenrivio.widget.Button) view.findViewById(ResourceIds.IdRes.leftBtn);
        CompatibilityUtils.setBackgroundKeepPadding(btnLeft,
                ResourceIds.DrawableRes.bg_button_secondary);
        btnLeft.setTextColor(getContext().getResources().getColor(ResourceIds.ColorRes.emphatic_text_on_dark));
        com.zenrivio.widget.Button btnRight = (com.zenrivio.widget.Button) view.findViewById(ResourceIds.IdRes.rightBtn);
        CompatibilityUtils.setBackgroundKeepPadding(btnRight,
                ResourceIds.DrawableRes.bg_button_primary);
        btnRight.setTextColor(getContext().getResources().getColor(ResourceIds.ColorRes.emphatic_text_on_dark));
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog without touching storage.
                dialog.cancel();
            }
        });

        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DmEditorPreference preference = DmEditorPreference.this;
                try {
                    // An empty or non-numeric field throws here and lands in the catch, so nothing
                    // is saved but the dialog still closes.
                    long lval = Long.valueOf(editor.getText().toString());
                    // Converts to bytes: 3 in GB gives 3 * 1024^3 = 3221225472, and 700 in MB
                    // gives 734003200.
                    if (unitIndex == 1) {
                        lval = lval * 1024 * 1024 * 1024;
                    } else {
                        lval = lval * 1024 * 1024;
                    }

                    // Zero and negative inputs are ignored, leaving the stored limit as it was.
                    if (lval > 0) {
                        preference.getSharedPreferences().edit()
                        .putLong(preference.getKey(), lval);
                        preference.getSharedPreferences().edit().commit();
                        DataStorage.putLong(context, preference.getKey(), lval);

                        OnPreferenceChangeListener listener =
                                preference.getOnPreferenceChangeListener();
                        if (null != listener) {
                            // The listener receives the byte value as a Long, not the typed
                            // number.
                            listener.onPreferenceChange(preference, lval);
                        }
                        // getSummary is overridden to compute from storage, so this applies text
                        // that reflects the newly written limit.
                        preference.setSummary(preference.getSummary());
                    }
                } catch (Exception e) {
                    Log2.debug("DmEditorPreference", "", e);
                }

                dialog.cancel();
            }
        });

        ArrayAdapter<String> adapter = new StringArrayAdapter<String>(context, unitLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(adapter);

        // The stored limit is in bytes, with -1 meaning unset. It is shown in GB when above 1024 MB
        // and a whole number of GB, and in MB otherwise, so 1536 MB displays as 1536 MB.
        long limit = getMonthlyLimit();
        int unit = 0;
        if (limit == -1) {
            editor.setText("");
        } else {
            limit = limit / 1024 / 1024;
            if (limit > 1024 && limit % 1024 == 0) {
                unit = 1;
                long value = limit / 1024;
                editor.setText(String.valueOf(value));
                editor.setSelection(editor.getText().length());
            } else {
                editor.setText(String.valueOf(limit));
                editor.setSelection(editor.getText().length());
            }
        }

        unitSpinner.setSelection(unit);
        // Keeps unitIndex in step with the spinner, since the confirm handler reads the field
        // rather than querying the spinner.
        AdapterView.OnItemSelectedListener selectGroupListener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                unitIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                unitIndex = unitSpinner.getSelectedItemPosition();
            }
        };

        unitSpinner.setOnItemSelectedListener(selectGroupListener);

        // The dialog is not cancelable through default handling; the key listener cancels it on
        // back instead and returns false, so the event is not marked handled.
        builder.setTitle(getTitle()).setCancelable(false)
            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.cancel();
                    }

                    return false;
                }
            });

        dialog = builder.create();

        if (dialogState != null) {
            dialog.onRestoreInstanceState(dialogState);
        }
        dialog.show();
    }

    /**
     * Returns the stored byte limit, or -1 when unset, only for the monthly_bandwidth key; any
     * other key yields 0, which the editor shows as 0 and the summary as 0 MB.
     */
    private long getMonthlyLimit() {
        long rv = 0;
        if ("monthly_bandwidth".equals(getKey())) {
            rv = DataStorage.getLong(context, getKey(), -1);
        }
        return rv;
    }

    /**
     * Switches to GB for any value above 1024 MB and truncates, so 1536 MB reads as 1 GB, 2048 MB
     * as 2 GB and 500 MB as 500 MB.
     */
    @Override
    public CharSequence getSummary() {
        long limit = getMonthlyLimit();
        String summary;
        if (limit == -1) {
            summary = context.getString(ResourceIds.StringRes.dm_settings_limit_summary_not_set);
        } else {
            limit = limit / 1024 / 1024;
            int unit = 0;
            if (limit > 1024) {
                limit = limit / 1024;
                unit = 1;
            }

            summary = String.format(
                    context.getString(ResourceIds.StringRes.dm_settings_limit_summary,
                            String.valueOf(limit) + " " + unitLabels[unit]));
        }
        return summary;
    }

    @Override
    public void onActivityDestroy() {
        // Dismisses an open dialog when the activity is destroyed and drops the reference, so no
        // dialog outlives the activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = null;
    }

    @Override
    public void onClick() {
        showEditorDialog(null);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a SavedState is unwrapped; anything else, including the plain super state returned
        // when no dialog was showing, goes straight to the superclass.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        if (myState.dialogShowing) {
            showEditorDialog(myState.dialogState);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        if (dialog == null || !dialog.isShowing()) {
            return superState;
        }

        // The state is wrapped only while a dialog is showing, so a closed dialog adds nothing to
        // it.
        SavedState myState = new SavedState(superState);
        myState.dialogShowing = true;
        myState.dialogState = dialog.onSaveInstanceState();
        return myState;
    }

    private static class SavedState extends BaseSavedState {
        boolean dialogShowing;
        Bundle dialogState;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Fields are read in the order writeToParcel writes them: the showing flag as 1 or 0, then
         * the dialog bundle.
         */
        public SavedState(Parcel source) {
            super(source);
            dialogShowing = source.readInt() == 1;
            dialogState = source.readBundle();
        }

        /**
         * Parcelable requires this creator so the framework can rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(dialogShowing ? 1 : 0);
            dest.writeBundle(dialogState);
        }
    }
}
