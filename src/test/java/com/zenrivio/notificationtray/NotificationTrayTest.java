package com.zenrivio.notificationtray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.framework.FrameworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NotificationTrayTest {
    private static TrayNotification message(int id, String text) {
        TrayNotification n = new TrayNotification();
        n.messageId = id;
        n.priority = 5;
        n.tickerText = text;
        n.contentText = text;
        return n;
    }

    /** The tray refreshes every 3 s on the app's background handler: lets the clock run until the tray entry is as wanted. */
    private static Notification await(NotificationManager nm, boolean present) throws InterruptedException {
        for (int i = 0; i < 400 && (shadowOf(nm).getNotification(4369) != null) != present; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(50);
        }
        return shadowOf(nm).getNotification(4369);
    }

    @Test
    public void messagesMergeIntoOneTrayNotificationAndDismissedOnesAreRemembered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationTray tray = NotificationTray.getInstance(app);

        tray.show(message(11, "Threat found"));
        tray.show(message(12, "Backup done"));
        Notification merged = await(nm, true);
        // The tickers show first, one each refresh; then the count (with the app's own start-up notifications).
        for (int i = 0; i < 400 && !(tray.getActiveCount() + " notifications").equals(String.valueOf(shadowOf(merged).getContentTitle())); i++) {
            merged = await(nm, true);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(50);
            merged = shadowOf(nm).getNotification(4369);
        }
        assertNotNull(tray.getNotification(11));
        assertNotNull(tray.getNotification(12));
        assertNotNull(merged);
        assertEquals(tray.getActiveCount() + " notifications", shadowOf(merged).getContentTitle().toString());

        // Dismissing the tray entry: the helper service remembers each message as dismissed.
        Intent delete = shadowOf(merged.deleteIntent).getSavedIntent();
        Robolectric.buildIntentService(NotificationHelperService.class, delete).create().get().onHandleIntent(delete);
        assertTrue(tray.isUserCancelled(11));
        assertTrue(tray.isUserCancelled(12));
        assertTrue(app.getSharedPreferences("nt_prefs", 0).getString("user_cancel_map", "").contains("11"));
        assertNull(await(nm, false));
        assertEquals(0, tray.getActiveCount());

        // A new message for a dismissed id shows again once its dismissal is cleared.
        tray.clearUserCancel(11);
        assertFalse(tray.isUserCancelled(11));
    }
}
