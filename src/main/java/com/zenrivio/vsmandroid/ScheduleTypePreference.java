package com.zenrivio.vsmandroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * The choice of a schedule's type (1 automatic, 2 custom): its dialog shows each type with its
 * description.
 */
public class ScheduleTypePreference extends ListPreference {
    private CharSequence[] descriptions = null;

    public ScheduleTypePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The descriptions of the types, an array resource in the order of the entries. */
    public void setDescriptions(int arrayResId) {
        descriptions = getContext().getResources().getTextArray(arrayResId);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        CharSequence[] entries = getEntries();
        CharSequence[] items = new CharSequence[entries.length];
        for (int i = 0; i < entries.length; i++) {
            items[i] = (descriptions != null && i < descriptions.length) ? entries[i] + "\n" + descriptions[i] : entries[i];
        }
        builder.setSingleChoiceItems(items, findIndexOfValue(getValue()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String value = getEntryValues()[which].toString();
                if (callChangeListener(value)) {
                    setValue(value);
                }
                dialog.dismiss();
            }
        });
    }
}
