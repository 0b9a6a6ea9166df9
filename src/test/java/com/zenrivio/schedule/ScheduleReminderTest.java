package com.zenrivio.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.zenrivio.android.framework.FrameworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
// The scheduler reads the wall clock; instrumented, it follows the test clock like SystemClock.
@Config(instrumentedPackages = "com.zenrivio.schedule")
public class ScheduleReminderTest {
    static CountDownLatch reminded;

    public static class Reminder implements ScheduleReminder {
        @Override
        public void remind(Context context, int postponedCount, ScheduleCallback callback) {
            reminded.countDown();
            callback.complete();
        }
    }

    @Test
    public void reminderRunsWhenItsAlarmFires() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        reminded = new CountDownLatch(1);
        new ScheduleManagerDelegate(app).set2("test.reminder", new IntervalTrigger(3600000L), new Reminder());

        // The schedule check arms the alarm for the reminder an hour from now.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        long due = SystemClock.elapsedRealtime() + 3600000L;
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (int i = 0; i < 6000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            alarm = alarms.getNextScheduledAlarm();
            if (alarm != null && alarm.getTriggerAtMs() <= due + 1000) {
                break;
            }
            Thread.sleep(10);
        }
        assertEquals(1, reminded.getCount());

        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reminded.await(60, TimeUnit.SECONDS));
    }
}
