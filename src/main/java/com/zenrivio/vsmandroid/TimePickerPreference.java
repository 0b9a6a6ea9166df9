package com.zenrivio.vsmandroid;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * A time of day, in seconds since midnight, chosen in a time picker dialog; the change listener
 * gets the new time as an Integer.
 */
public class TimePickerPreference extends DialogPreference {
    private int time = 0;
    private TimePicker picker = null;

    public TimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTime(int seconds) {
        time = seconds;
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());
        picker.setHour(time / 3600);
        picker.setMinute(time % 3600 / 60);
        return picker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult && picker != null) {
            int seconds = picker.getHour() * 3600 + picker.getMinute() * 60;
            if (callChangeListener(Integer.valueOf(seconds))) {
                time = seconds;
            }
        }
    }
}
