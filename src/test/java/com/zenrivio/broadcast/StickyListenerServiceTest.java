package com.zenrivio.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.android.network.NetworkChangesReceiver;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StickyListenerServiceTest {

    @Test
    public void startedByItsComponentItShowsTheStickyNotificationAndRegistersTheListedReceivers() {
        Application app = RuntimeEnvironment.getApplication();
        StateManager state = StateManager.getInstance(app);
        state.setEulaAccepted(true);
        state.setBooleanPref("user_registered", true);
        state.setBooleanPref("DynamicBrandingDone", true);
        FrameworkManager.getInstance(app).awaitInitialization();
        ShadowLooper.idleMainLooper();

        // The framework's listener component asked for the service by its action.
        Intent start = shadowOf(app).getNextStartedService();
        while (!"com.zenrivio.system.broadcast.listener".equals(start.getAction())) {
            start = shadowOf(app).getNextStartedService();
        }
        assertEquals(MMSSystemBroadcastListencerService.class.getName(),
                app.getPackageManager().resolveService(start, 0).serviceInfo.name);
        Robolectric.buildService(MMSSystemBroadcastListencerService.class, start).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification sticky = shadowOf(manager).getNotification(app.getResources().getInteger(R.integer.stcky_ntf_id));
        assertEquals(app.getString(R.string.sticky_notification_title), shadowOf(sticky).getContentTitle().toString());
        // Its tap opens the main screen at its main pane.
        Intent tap = shadowOf(sticky.contentIntent).getSavedIntent();
        assertEquals(com.zenrivio.app.MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        android.app.Activity main = Robolectric.buildActivity(com.zenrivio.app.MainActivity.class, tap).setup().get();
        assertTrue(main.findViewById(R.id.paneEntries).isShown());
        boolean listening = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            listening |= wrapper.getBroadcastReceiver() instanceof NetworkChangesReceiver
                    && wrapper.getIntentFilter().hasAction("android.net.conn.CONNECTIVITY_CHANGE");
        }
        assertTrue(listening);
    }
}
