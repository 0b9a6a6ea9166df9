package com.zenrivio.assistant.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.AdapterView;

import cloudscanserver.CloudScanServerStandIn;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.ap.managers.AppPrivacyManagerTest;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.sdk.DeviceScanTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssistantNotableAppsPanelTest {
    @Test
    public void withANotableAppTheIconOpensTheNotableAppsPanelWhoseRemoveAllUninstallsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        CloudScanServerStandIn server = AppPrivacyManagerTest.startCloud(app);
        try {
            DeviceScanTest.install(app, "com.example.tracker");
            AppPrivacyManager apm = AppPrivacyManager.getInstance(app);
            apm.startInitialScan();
            for (int i = 0; i < 300 && apm.getThreatCount() == 0; i++) {
                Thread.sleep(100);
            }
            AssistantPanelsTest.tapIconWithMemoryFull(app, "notable_app");

            APDetailsWindow panel = (APDetailsWindow) AssistantPanelsTest.details(app);
            AdapterView<?> list = panel.findViewById(R.id.HorizontalList);
            assertEquals(1, list.getAdapter().getCount());
            panel.findViewById(R.id.positive).performClick();
            Intent uninstall = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
            assertEquals("package:com.example.tracker", uninstall.getDataString());
        } finally {
            server.stop();
        }
    }
}
