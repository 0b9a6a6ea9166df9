/*
 * Sends each report handed to onReport2 to the Facebook SDK as an app activation, gated by an
 * enabled flag and an app id held in the "report.facebook" storage. init() loads both values and
 * registers the channel as a change listener, so later edits to "fb_enabled" or "fb_id" refresh
 * the fields. isAvailable() requires both the flag and the base class's own availability.
 */
package com.zenrivio.report.facebook;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.report.AdaptableReportChannel;
import com.zenrivio.report.Report;

/**
 * THe report channel for Facebook
 */
public class FacebookReportChannel extends AdaptableReportChannel
        implements EditableStorage.ChangeListener {
    /**
     * Volatile so a value written by init or onStorageChanged is seen by whichever thread next
     * reads it in isAvailable or onReport2.
     */
    private volatile boolean enabled = FacebookDefaults.enabled;
    private volatile String appId = "YOUR_FACEBOOK_APP_ID";

    public FacebookReportChannel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onStorageChanged(EditableStorage storage, String key) {
        // Keys other than these two are ignored; each is re-read with the same default that init
        // uses.
        if ("fb_enabled".equals(key)) {
            enabled = storage.getBoolean("fb_enabled", FacebookDefaults.enabled);
        } else if ("fb_id".equals(key)) {
            appId = storage.getString("fb_id", "YOUR_FACEBOOK_APP_ID");
        }
    }

    @Override
    protected void onReport2(Report report) {
        if (Log2.isLoggable("FacebookReportChannel", Log.DEBUG)) {
            Log2.debug("FacebookReportChannel", "Send " + report);
        }

        if (!com.facebook.FacebookSdk.isInitialized()) {
            com.facebook.FacebookSdk.sdkInitialize(mContext);
        }

        // Only the context and app id reach the SDK; the report itself appears solely in the debug
        // log above.
        AppEventsLogger.activateApp(mContext, appId);
    }

    @Override
    public boolean isAvailable() {
        return enabled && super.isAvailable();
    }

    @Override
    public void init() {
        StorageManagerDelegate storageManager = new StorageManagerDelegate(mContext);
        EditableStorage fbStorage = (EditableStorage) storageManager
                .getStorage("report.facebook");
        fbStorage.addListener(this);

        appId = fbStorage.getString("fb_id", "YOUR_FACEBOOK_APP_ID");
        enabled = fbStorage.getBoolean("fb_enabled", FacebookDefaults.enabled);

        super.init();
    }
}
