package com.zenrivio.so.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.zenrivio.android.battery.BatteryBroadcasts;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.app.MainActivity;
import com.zenrivio.resources.R;
import com.zenrivio.riskrating.RiskLevel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SOMainTileTest {
    private static <T> T find(android.support.v4.app.FragmentManager fm, Class<T> cls) {
        for (android.support.v4.app.Fragment f : fm.getFragments()) {
            // The main screen's hidden performance pane is not the one the tile opens.
            if (f.isHidden()) continue;
            if (cls.isInstance(f)) return cls.cast(f);
            T child = find(f.getChildFragmentManager(), cls);
            if (child != null) return child;
        }
        return null;
    }

    private static void waitForStatus(SOMainEntryFragment tile, String text) throws Exception {
        for (int i = 0; i < 1000 && !summary(tile).equals(text); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(RiskLevel.Reminding, tile.getRiskLevel());
        assertEquals(text, summary(tile));
    }

    private static String summary(SOMainEntryFragment tile) {
        return ((TextView) tile.getView().findViewById(android.R.id.summary)).getText().toString().trim();
    }

    @Test
    public void mainScreenTileShowsTheStatusAndOpensThePerformancePane() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        // many background processes: memory is not optimized
        List<RunningAppProcessInfo> procs = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            RunningAppProcessInfo p = new RunningAppProcessInfo("com.other" + i, 100 + i, new String[] {"com.other" + i});
            p.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
            procs.add(p);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(procs);

        FragmentActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent("mcafee.intent.action.main").setPackage(app.getPackageName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SOMainEntryFragment tile = find(main.getSupportFragmentManager(), SOMainEntryFragment.class);
        assertNotNull(tile);
        // The battery comes first: unplugged at 30 percent, ten percent gone in an hour leaves two
        // hours, below the three-hour default.
        BatteryBroadcasts.send(app, 100, BatteryManager.BATTERY_PLUGGED_AC);
        BatteryBroadcasts.send(app, 30, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        BatteryBroadcasts.send(app, 20, 0);
        waitForStatus(tile, app.getString(R.string.charge_your_device).trim());
        // Fully charged, the memory status shows.
        BatteryBroadcasts.send(app, 100, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_FULL);
        waitForStatus(tile, app.getString(R.string.so_remind_not_optimize).trim());

        tile.getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(main.getSupportFragmentManager(), SOMainFragment.class));
    }
}
