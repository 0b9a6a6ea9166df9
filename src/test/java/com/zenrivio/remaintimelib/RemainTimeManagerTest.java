package com.zenrivio.remaintimelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.zenrivio.android.battery.BatteryBroadcasts;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.remaintimelib.listener.BatteryStateListener;
import com.zenrivio.remaintimelib.listener.RemainTimeListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemainTimeManagerTest {
    private final List<String> events = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void batteryBroadcastsGiveEstimatedThenMeasuredTime() {
        FrameworkManager.getInstance(context).awaitInitialization();
        RemainTimeManager rtm = RemainTimeManager.getInstance(context);
        rtm.addRemainTimeListener(new RemainTimeListener() {
            public void onTimeEstimated(long t, int mode) { events.add("estimated " + t / 60000); }
            public void onTimeChanged(long t, int mode) { events.add("measured " + t / 60000); }
        });
        rtm.addBatteryStateListener(new BatteryStateListener() {
            public void onBatteryFullyCharged() { events.add("full"); }
            public void onBatteryLowChanged(boolean low) { events.add("low " + low); }
        });
        rtm.enable();
        BatteryBroadcasts.send(context, 100, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_FULL);
        assertTrue(rtm.isCharging());
        // Unplugged: nothing measured yet, so six minutes a percent.
        BatteryBroadcasts.send(context, 80, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(480 * 60000L, rtm.getRemainingMillis());
        // Ten percent in two hours: twelve minutes a percent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        BatteryBroadcasts.send(context, 70, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(840 * 60000L, rtm.getRemainingTime());
        assertEquals(70, rtm.getRemainingPercent());
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RemainTimeManager.CHARGE_STATE_LOW, rtm.getChargeState());
        assertEquals("[estimated 600, full, estimated 480, measured 840, low true, measured 840]",
                events.toString());
        rtm.disable();
    }
}
