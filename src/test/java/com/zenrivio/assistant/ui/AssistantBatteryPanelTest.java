package com.zenrivio.assistant.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.batteryadvisor.rank.apps.RankStats;
import com.zenrivio.resources.R;
import com.zenrivio.so.service.BAService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssistantBatteryPanelTest {
    @Test
    public void withAppsDrainingTheBatteryTheIconOpensTheBatteryPanelWhoseOptimizeOpensTheOneTapOptimize() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        // The device drains faster than the low drain rate of its model: the battery outranks the memory.
        RankStats.putFloat(app, "drain_rate_low", 1f);
        RankStats.putFloat(app, "device_drain_rate", 2f);
        AssistantPanelsTest.tapIconWithMemoryFull(app, "battery_optimize");

        BODetailsWindow panel = (BODetailsWindow) AssistantPanelsTest.details(app);
        assertEquals(app.getString(R.string.ba_optimize), ((TextView) panel.findViewById(R.id.positive)).getText().toString());
        panel.findViewById(R.id.positive).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(BOMainActivity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);

        BOMainActivity screen = Robolectric.buildActivity(BOMainActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
        screen.findViewById(R.id.ba_optimize).performClick();
        assertEquals(BAService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
