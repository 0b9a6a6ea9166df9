/*
 * Scheduled reminder that starts a remote config fetch with a null argument once the EULA
 * preference is set, and always reports the run as complete.
 */
package com.quavevex.suite;

import android.content.Context;

import com.zenrivio.android.remoteconfig.RemoteConfigManagerDelegate;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleReminder;

public class RemoteConfigFetchReminder implements ScheduleReminder {

    @Override
    public void remind(Context appContext, int propId, ScheduleCallback callback) {
        // fetch only after the EULA is accepted
        if(PreferenceUtils.getBoolean(appContext, "user_accepted_eula")) {
            RemoteConfigManagerDelegate mgr = new RemoteConfigManagerDelegate(appContext);
            mgr.fetchConfig(null);
        }
        // Called whether or not a fetch was started, so a skipped run still ends; the fetch itself
        // is not awaited.
        callback.complete();
    }
}
