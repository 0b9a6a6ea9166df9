package com.zenrivio.vsm.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.vsm.config.Settings2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The scheduled scan ("mfe.schedule.vsm.oss", weekly) as its alarm fires, under its rules.
 */
@RunWith(RobolectricTestRunner.class)
// The scheduler reads the wall clock; instrumented, it follows the test clock like SystemClock.
@Config(instrumentedPackages = "com.zenrivio.schedule")
public class ScheduledScanTest {
    private Application app;

    /**
     * Moves the clock on and fires the scheduler's alarm, a few times, for postponed triggers.
     */
    private boolean runWeekAndFindThreat(VsmThreatMgr threats) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofDays(7));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (int i = 0; i < 30 && !threats.hasThreat("com.example.fakebank"); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            if (alarm != null) {
                alarm.operation.send();
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(300);
        }
        return threats.hasThreat("com.example.fakebank");
    }

    @Test
    public void scheduledScanRunsWithTheScreenOffAndCharged() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        assertNotNull(new ScheduleManagerDelegate(app).get3("mfe.schedule.vsm.oss"));
        VsmThreatMgr threats = (VsmThreatMgr) VirusScanManager.getInstance(app).getManager("sdk:ThreatMgr");
        DeviceScanTest.install(app, "com.example.fakebank");
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));

        // The screen is on: no scan.
        assertFalse(runWeekAndFindThreat(threats));
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        // A scan ran an hour ago: none within 23 hours.
        Settings2.getInstance(app).set("SCAN", "LatestScanDate", String.valueOf(System.currentTimeMillis() - 3600000L));
        assertFalse(runWeekAndFindThreat(threats));
        // Low battery, unplugged.
        Settings2.getInstance(app).set("SCAN", "LatestScanDate", "");
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 20).putExtra("scale", 100));
        assertFalse(runWeekAndFindThreat(threats));

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        assertTrue(runWeekAndFindThreat(threats));
    }
}
