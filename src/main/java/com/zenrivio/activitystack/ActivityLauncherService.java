/*
 * Builds pending intents that start this service with a target intent packed inside. When the
 * service is started, it hands that intent and the force flag to
 * ActivityStackDelegate.startActivity2 and then stops itself.
 */
package com.zenrivio.activitystack;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

public class ActivityLauncherService extends Service {
    public static final PendingIntent createPendingIntent(Context context, Intent targetIntent, boolean forceToActivity, int pendingIntentFlag) {

        // cloneFilter copies only the parts that intent matching compares, not the extras, so the
        // full target travels separately as an extra below.
        Intent serviceIntent = targetIntent.cloneFilter();

        ComponentName componentName = serviceIntent.getComponent();
        if (componentName != null) {
            // PendingIntents with the same request code and filter-equal intents are shared.
            // Putting the target component into the action keeps targets that differ only by
            // component from reusing one pending intent.
            serviceIntent.setAction(componentName.flattenToString());
        }

        serviceIntent.setClass(context, ActivityLauncherService.class);
        serviceIntent.putExtra("als:pack_intent", targetIntent);
        serviceIntent.putExtra("als:force_activity", forceToActivity);

        int requestCode = 0;

        return PendingIntent.getService(context, requestCode, serviceIntent, pendingIntentFlag);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Log2.isLoggable("ActivityLauncherService", Log.DEBUG)) {
            Log2.debug("ActivityLauncherService",
                    "onStartCommand(" + intent + ", " + flags + ", " + startId + ")");
        }

        try {
            Intent targetIntent = (Intent)intent.getParcelableExtra("als:pack_intent");
            if(targetIntent != null) {
                boolean forceToActivity = intent.getBooleanExtra("als:force_activity", false);
                new ActivityStackDelegate(this).startActivity2(targetIntent, forceToActivity);
            }
        } catch (Exception e) {
            Log2.debug("ActivityLauncherService", "onStartCommand()", e);
        }

        // This stops the service only if no newer start request has arrived, so overlapping
        // launches are each handled.
        stopSelf(startId);

        return Service.START_NOT_STICKY;
    }
}
