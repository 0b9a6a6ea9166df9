package com.zenrivio.vsmandroid;

import android.content.Context;

import com.zenrivio.resources.R;

/**
 * The scheduled signature update's settings, opened from the VSM settings screen.
 */
public class ScheduledUpdateSettingsFragment extends ScheduledScanSettingsFragment {
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        screenTitle = context.getText(R.string.vsm_scheduled_update_title);
    }

    @Override
    protected ScheduleSettingsHandler createSchedule() {
        return OsuScheduleSettings.create(this, this);
    }
}
