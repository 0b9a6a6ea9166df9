/*
 * Remote config manager that, on each reload, registers for branding callbacks and makes sure a
 * repeating fetch task exists. Of the branding callbacks, only a refresh with id 0 starts an
 * immediate fetch; the rest do nothing.
 */
package com.quavevex.suite;

import android.content.Context;

import com.zenrivio.android.remoteconfig.FirebaseRemoteConfigManager;
import com.zenrivio.dynamicbranding.BrandingCallback;
import com.zenrivio.dynamicbranding.DynamicBrandingConfig;
import com.zenrivio.schedule.IntervalTrigger;
import com.zenrivio.schedule.ScheduleManager;
import com.zenrivio.schedule.ScheduleManagerDelegate;

class RemoteConfigScheduler extends FirebaseRemoteConfigManager implements BrandingCallback {
    public RemoteConfigScheduler(Context context) {
        super(context);
    }

    @Override
    public void reload() {
        super.reload();
        // register to DynamicBranding
        new DynamicBrandingConfig(getContext()).registerCallback(this);
        // schedule rc fetch task
        ScheduleManager mgr = new ScheduleManagerDelegate(getContext());
        // The null check stops repeated reloads from replacing an existing schedule under the same
        // key.
        if(mgr.get3("mfe.rc.schedule_fetch") == null) {
            // Each firing of this trigger runs RemoteConfigFetchReminder, which checks the EULA
            // flag before fetching.
            mgr.set2("mfe.rc.schedule_fetch", new IntervalTrigger(75613137L), new RemoteConfigFetchReminder());
        }
    }

    @Override
    public void onBrandingChanged(int appId) {
        // DO nothing
    }

    @Override
    public void onStatusChanged(int arg0) {
        // DO nothing
    }

    @Override
    public void onRefreshTriggered(int brandId) {
        // Example: onRefreshTriggered(0) calls fetch(0L, null); any other brand id is ignored.
        if (brandId == 0) {
            // trigger fetch
            fetch(0L, null);
        }
    }

    @Override
    public void onReset() {

    }
}
