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
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.dynamicbranding.BrandingCallback;
import com.zenrivio.dynamicbranding.DynamicBrandingConfig;
import com.zenrivio.dynamicbranding.GPReferrerHandler;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;

import activationserver.ActivationServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StickyListenerServiceTest {
    private static final String CONNECTIVITY = "android.net.conn.CONNECTIVITY_CHANGE";
    private static final String REFERRER = "com.android.vending.INSTALL_REFERRER";

    @Test
    public void startedByItsComponentItShowsTheStickyNotificationAndRegistersTheListedReceivers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StateManager state = StateManager.getInstance(app);
        state.setEulaAccepted(true);
        state.setBooleanPref("user_registered", true);
        FrameworkManager.getInstance(app).awaitInitialization();
        ShadowLooper.idleMainLooper();

        // The framework's listener component asked for the service by its action.
        Intent start = shadowOf(app).getNextStartedService();
        while (!"com.zenrivio.system.broadcast.listener".equals(start.getAction())) {
            start = shadowOf(app).getNextStartedService();
        }
        assertEquals(MMSSystemBroadcastListencerService.class.getName(),
                app.getPackageManager().resolveService(start, 0).serviceInfo.name);
        // Before the branding only the install referrer is listened for (the manifest's own
        // network receiver aside).
        int manifestOnly = listening(app, NetworkChangesReceiver.class, CONNECTIVITY);
        int referrerHandlers = listening(app, GPReferrerHandler.class, REFERRER);
        ServiceController<MMSSystemBroadcastListencerService> service =
                Robolectric.buildService(MMSSystemBroadcastListencerService.class, start).create().startCommand(0, 1);
        assertEquals(manifestOnly, listening(app, NetworkChangesReceiver.class, CONNECTIVITY));
        assertEquals(referrerHandlers + 1, listening(app, GPReferrerHandler.class, REFERRER));

        // Once branded (by the branding server's stand-in), a start registers the listed receivers.
        ActivationServerStandIn server = new ActivationServerStandIn();
        try {
            EditableStorage branding = (EditableStorage) new StorageManagerDelegate(app).getStorage("dynamic_branding");
            branding.getEditor().putString("branding_url", server.url("/branding"))
                    .putString("secondary_url", server.url("/resource")).commit();
            BlockingQueue<Integer> results = new ArrayBlockingQueue<Integer>(4);
            new DynamicBrandingConfig(app).startBranding(new BrandingCallback() {
                @Override
                public void onResult(int result) {
                    results.add(result);
                }
            });
            assertEquals(Integer.valueOf(0), results.poll(20, TimeUnit.SECONDS));
        } finally {
            server.stop();
        }
        service.startCommand(0, 2);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification sticky = shadowOf(manager).getNotification(app.getResources().getInteger(R.integer.stcky_ntf_id));
        assertEquals(app.getString(R.string.sticky_notification_title), shadowOf(sticky).getContentTitle().toString());
        assertEquals(manifestOnly + 1, listening(app, NetworkChangesReceiver.class, CONNECTIVITY));
        // Its tap opens the main screen at its main pane.
        Intent tap = shadowOf(sticky.contentIntent).getSavedIntent();
        assertEquals(com.zenrivio.app.MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        android.app.Activity main = Robolectric.buildActivity(com.zenrivio.app.MainActivity.class, tap).setup().get();
        assertTrue(main.findViewById(R.id.paneEntries).isShown());
    }

    /** The receivers of that class registered for the action, from the manifest and by the service. */
    private static int listening(Application app, Class<?> receiver, String action) {
        int listening = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.isInstance(wrapper.getBroadcastReceiver()) && wrapper.getIntentFilter().hasAction(action)) {
                listening++;
            }
        }
        return listening;
    }
}
