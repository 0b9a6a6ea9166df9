package com.ixsarix.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import com.ixsarix.core.services.RegisterReminderHandlerJobService;
import com.ixsarix.utils.QuaveVexJob;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The register reminder: its job shows the reminder in the tray and sets the next one an hour on. */
@RunWith(RobolectricTestRunner.class)
public class RegisterReminderTest {

    @Test
    public void reminderJobShowsTheReminderAndSetsTheNext() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        Robolectric.buildService(RegisterReminderHandlerJobService.class).create().get().onStartJob(null);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification shown = null;
        // The tray merges what it shows into one notification: the register reminder, the highest, leads it.
        for (int i = 0; i < 400 && !(shown != null && (String.valueOf(shadowOf(shown).getContentTitle())
                + shadowOf(shown).getContentText()).contains("Register")); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(50);
            shown = shadowOf(nm).getNotification(4369);
        }
        assertNotNull(shown);
        assertNotNull(NotificationTray.getInstance(app).getNotification(app.getResources().getInteger(R.integer.ws_ntf_register_now_id)));
        assertTrue(String.valueOf(shadowOf(shown).getContentText()).contains("Register")
                || String.valueOf(shadowOf(shown).getContentTitle()).contains("Register"));

        JobInfo next = app.getSystemService(JobScheduler.class).getPendingJob(QuaveVexJob.REGISTRATION_REMINDER_ALARM.getId());
        assertNotNull(next);
        // Three aggressive reminders by default: the first is spent, the next comes after SHOW_NOT_ACTIVATED_NOTIFICATION_IN_Y_SECS.
        assertTrue(next.getMinLatencyMillis() > 3590_000L && next.getMinLatencyMillis() <= 3600_000L);
    }
}
