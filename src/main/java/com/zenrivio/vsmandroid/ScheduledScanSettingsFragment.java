package com.zenrivio.vsmandroid;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zenrivio.app.AppDialog;
import com.zenrivio.resources.R;

/**
 * The scheduled scan's settings, opened from the VSM settings screen: on/off, type, interval,
 * day and time. Turning the schedule off asks first.
 */
public class ScheduledScanSettingsFragment extends SettingsBaseFragment {
    protected ScheduleSettingsHandler schedule = null;

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        screenTitle = context.getText(R.string.vsm_scheduled_scan_title);
    }

    @Override
    protected void onCreatePreferences(Bundle savedInstanceState) {
        super.onCreatePreferences(savedInstanceState);
        schedule = createSchedule();
        addHandler(schedule);
    }

    protected ScheduleSettingsHandler createSchedule() {
        return ScheduleScanPrefs.create(this, this);
    }

    public void confirmDisableSchedule() {
        showDialog(0);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 0 || getActivity() == null) {
            return super.onCreateDialog(id);
        }
        return new AppDialog.DialogBuilder(getActivity()).setMessage(R.string.vsm_str_schedule_off_confirm)
                .setPositiveButton(R.string.btn_turn_off, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        schedule.onScheduleEnabledChanged(false);
                        removeDialog(0);
                    }
                }).setNegativeButton(R.string.btn_let_on, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(0);
                    }
                }).create();
    }
}
