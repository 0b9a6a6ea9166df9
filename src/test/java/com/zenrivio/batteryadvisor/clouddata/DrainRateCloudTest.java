package com.zenrivio.batteryadvisor.clouddata;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;

import batterycloud.BatteryCloudServer;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
<<<<<<< HEAD:src/test/java/com/zenrivio/batteryadvisor/clouddata/DrainRateCloudTest.java
=======
import com.zenrivio.batteryadvisor.clouddata.CloudClient;
import com.zenrivio.batteryadvisor.clouddata.CloudClientImpl;
import com.zenrivio.batteryadvisor.clouddata.CloudRequest;
import com.zenrivio.batteryadvisor.clouddata.drainrate.DrainRateTask;
import com.zenrivio.batteryadvisor.newmode.ActionEntry;
import com.zenrivio.batteryadvisor.newmode.ActionManager;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.newmode.ThresholdAction;
>>>>>>> part-optim:src/test/java/com/zenrivio/batteryadvisor/BatteryAdvisorJobsTest.java
import com.zenrivio.batteryadvisor.rank.HogAppRanker;
import com.zenrivio.batteryadvisor.rank.apps.RankStats;
import com.zenrivio.schedule.ScheduleCallback;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class DrainRateCloudTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        // The framework starts BAComponent, which (the feature being on) starts the remaining time,
        // the statistics and the cloud clients.
        FrameworkManager.getInstance(context).awaitInitialization();
    }

    private void battery(int level, int plugged) {
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
                .putExtra("scale", 100).putExtra("plugged", plugged).putExtra("status",
                        plugged > 0 ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void report(BatteryCloudServer cloud, String pack, double rate) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(cloud.getBaseUrl() + "other-device/battery/status").openConnection();
        c.setDoOutput(true);
        OutputStream os = c.getOutputStream();
        os.write(("{\"pack\":\"" + pack + "\",\"model\":\"" + Build.MODEL + "\",\"drainRate\":" + rate + "}").getBytes("UTF-8"));
        os.close();
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void drainRatesFromTheCloudRankTheMeasuredDrain() throws Exception {
        BatteryCloudServer cloud = new BatteryCloudServer();
        try {
            report(cloud, context.getPackageName(), 10);
            report(cloud, context.getPackageName(), 14);
            EditableStorage lookup = (EditableStorage) new StorageManagerDelegate(context).getStorage("ba.drainrate.lookup");
            lookup.getEditor().putString("addr", cloud.getBaseUrl()).commit();
            // The scheduled look-up, after the cold-start delay.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(21));
            new ScheduleCloudLookupBatteryDrainReminder().remind(context, 0, new ScheduleCallback() {
                public void complete() {}
                public void postpone(long delay) {}
            });
            for (int i = 0; i < 200 && RankStats.getFloat(context, "drain_rate_low") == 0f; i++) {
                Thread.sleep(25);
            }
            // Mean 12, standard deviation 2.
            assertEquals(14f, RankStats.getFloat(context, "drain_rate_hight"), 0.001f);
            assertEquals(13.5f, RankStats.getFloat(context, "drain_rate_mid"), 0.001f);
            assertEquals(12f, RankStats.getFloat(context, "drain_rate_low"), 0.001f);
            // Thirteen percent in an hour drains faster than the mean but below the middle rate.
            battery(80, 1);
            battery(80, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
            battery(67, 0);
            assertEquals(1, new HogAppRanker().getHogLevel(context));
        } finally {
            cloud.stop();
        }
    }
<<<<<<< HEAD:src/test/java/com/zenrivio/batteryadvisor/clouddata/DrainRateCloudTest.java
=======

    @Test
    public void autoExtendSavesAtTheThresholdAndRestoresAboveIt() {
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 200);
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 120000);
        OptimizationManager.getInstance(context).startAutoExtend();
        battery(50, 0);
        assertEquals(200, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 0));
        // The default threshold is 40 percent.
        battery(40, 0);
        assertEquals(76, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals(30000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 0));
        battery(41, 1);
        assertEquals(200, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals(120000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 0));

        // A new threshold (as the settings screen stores it) moves both rules.
        for (ActionEntry e : ActionManager.getInstance(context).getEntries("auto")) {
            ThresholdAction t = (ThresholdAction) e.getAction();
            t.setThresholds("restoreSave".equals(e.getName()) ? 20 : t.getFirstThreshold(),
                    "optimizeSave".equals(e.getName()) ? 20 : t.getSecondThreshold());
            ActionManager.getInstance(context).updateEntry(e);
        }
        battery(30, 0);
        assertEquals(200, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 0));
        battery(20, 0);
        assertEquals(76, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 0));
    }
>>>>>>> part-optim:src/test/java/com/zenrivio/batteryadvisor/BatteryAdvisorJobsTest.java
}
