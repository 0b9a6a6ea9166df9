package com.zenrivio.batteryadvisor.newmode;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;


import com.zenrivio.android.battery.BatteryBroadcasts;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.batteryadvisor.storage.BaConfig;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoExtendTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Before
    public void start() {
        // The framework starts BAComponent, which (the feature being on) starts the remaining time,
        // the statistics and the cloud clients.
        FrameworkManager.getInstance(context).awaitInitialization();
    }

    @Test
    public void autoExtendSavesAtTheThresholdAndRestoresAboveIt() {
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 200);
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 120000);
        // As the settings switch does it.
        BaConfig.setAutoExtend(context, true);
        OptimizationManager.getInstance(context).startAutoExtend();
        BatteryBroadcasts.send(context, 50, 0);
        assertEquals(200, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 0));
        // The default threshold is 40 percent.
        BatteryBroadcasts.send(context, 40, 0);
        assertEquals(76, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals(30000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 0));
        BatteryBroadcasts.send(context, 41, 1);
        assertEquals(200, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals(120000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 0));

        // A new threshold (as the settings screen stores it) moves both rules.
        for (ActionEntry e : ActionManager.getInstance(context).getEntries("auto")) {
            ThresholdAction t = (ThresholdAction) e.getAction();
            t.setThresholds("restoreSave".equals(e.getName()) ? 20 : t.getFirstThreshold(),
                    "optimizeSave".equals(e.getName()) ? 20 : t.getSecondThreshold());
            ActionManager.getInstance(context).updateEntry(e);
        }
        BatteryBroadcasts.send(context, 30, 0);
        assertEquals(200, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 0));
        BatteryBroadcasts.send(context, 20, 0);
        assertEquals(76, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 0));
    }
}
