/*
 * Starts a foreground service on Android 8.0 and later, but only when the notification channel
 * named "sticky" is enabled. It does this once in initialize and again on every license change
 * callback. The component keeps only the application context and hands itself to
 * ComponentRegistrar after the first start attempt.
 */
package com.zenrivio.broadcast;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;

import com.zenrivio.android.component.Component;
import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.notificationtray.NotificationStatus;

public class BroadcastListenerComponent implements Component, LicenseObserver {

    private final Context context;

    public BroadcastListenerComponent(Context context, AttributeSet attrs) {
        // Storing the application context keeps the component from holding on to a shorter-lived
        // context such as an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public String getName() {
        return "braodcastListener";
    }

    @Override
    public void initialize() {
        startStickyService();

        ComponentRegistrar registrar = new ComponentRegistrar(context);
        registrar.register(this);
    }

    @Override
    public void reset() {

    }

    @Override
    public void onLicenseChanged() {
        startStickyService();
    }

    @Override
    public void onLowMemory() {

    }

    private void startStickyService() {
        // Below Android 8.0, or with the channel disabled, nothing is started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (NotificationStatus.isChannelEnabled(context, "sticky")) {
                Intent stickyServiceIntent = GuideIntentFactory.createIntent(context, "com.zenrivio.system.broadcast.listener");
                context.startForegroundService(stickyServiceIntent);
            }
        }
    }
}
