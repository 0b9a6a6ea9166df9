package com.zenrivio.assistant.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.sdk.DeviceScanTest;
import com.zenrivio.vsm.sdk.RealtimeScanTest;
import com.zenrivio.vsm.sdk.VirusScanManager;
import com.zenrivio.vsm.sdk.VsmThreatMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssistantThreatsPanelTest {
    @Test
    public void withAThreatFoundTheIconOpensTheThreatsPanelWhoseRemoveAllUninstallsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        VsmThreatMgr threats = (VsmThreatMgr) VirusScanManager.getInstance(app).getManager("sdk:ThreatMgr");
        DeviceScanTest.install(app, "com.example.fakebank");
        RealtimeScanTest.deliver(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.fakebank")));
        for (int i = 0; i < 200 && !threats.hasThreat("com.example.fakebank"); i++) {
            Thread.sleep(100);
        }
        // The threat outranks the memory: the tap opens the threats panel.
        AssistantPanelsTest.tapIconWithMemoryFull(app);

        View panel = AssistantPanelsTest.window(app, R.id.slide_content);
        ThreatDetailsWindow details = (ThreatDetailsWindow) ((ViewGroup) panel.findViewById(R.id.slide_content)).getChildAt(0);
        AdapterView<?> list = details.findViewById(R.id.HorizontalList);
        for (int i = 0; i < 1000 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            FloatingIconTest.idle(1);
        }
        assertEquals(1, list.getAdapter().getCount());
        details.findViewById(R.id.positive).performClick();
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.fakebank", uninstall.getDataString());
    }
}
