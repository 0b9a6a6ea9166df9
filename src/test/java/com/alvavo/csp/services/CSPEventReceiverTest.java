package com.alvavo.csp.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.framework.FrameworkManager;
import cspserver.CspStandInServer;
import com.zenrivio.csp.internal.base.scheduler.CspScheduledTaskManager;
import com.zenrivio.csp.service.CSPClientService;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CSPEventReceiverTest {
    /** A boot starts a new process (this class runs in one of its own), whose alarms are gone. */
    @Test
    public void bootCompletedReachesTheCspReceiverWhoseTaskArmsTheSdkScheduler() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        app.getSharedPreferences("csp_settings", Context.MODE_PRIVATE).edit()
                .putString("sd_url", CspStandInServer.shared().url("/applicationurls")).commit();
        Robolectric.buildService(CSPClientService.class).create();
        StateManager.getInstance(app).setEulaAccepted(true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        boolean armed = false;
        for (int i = 0; i < 300 && !armed; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                armed |= alarm.operation != null && CspScheduledTaskManager.class.getName().equals(
                        shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            }
        }
        assertTrue(armed);
    }
}
