package com.zenrivio.batteryadvisor.clouddata;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import batterycloud.BatteryCloudServer;

import com.zenrivio.android.battery.BatteryBroadcasts;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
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
            for (int i = 0; i < 800 && RankStats.getFloat(context, "drain_rate_low") == 0f; i++) {
                Thread.sleep(25);
            }
            // Mean 12, standard deviation 2.
            assertEquals(14f, RankStats.getFloat(context, "drain_rate_hight"), 0.001f);
            assertEquals(13.5f, RankStats.getFloat(context, "drain_rate_mid"), 0.001f);
            assertEquals(12f, RankStats.getFloat(context, "drain_rate_low"), 0.001f);
            // Thirteen percent in an hour drains faster than the mean but below the middle rate.
            BatteryBroadcasts.send(context, 80, 1);
            BatteryBroadcasts.send(context, 80, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
            BatteryBroadcasts.send(context, 67, 0);
            assertEquals(1, new HogAppRanker().getHogLevel(context));
        } finally {
            cloud.stop();
        }
    }
}
