package com.zenrivio.ap.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.ap.managers.AppPrivacyManagerTest;
import com.zenrivio.app.MainActivity;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.config.Settings2;
import com.zenrivio.vsm.sdk.DeviceScanTest;
import com.zenrivio.vsm.sdk.RealtimeScanTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The privacy report: the privacy pane of the main screen, the notable apps by rating, an app's
 * details screen and the auto-scan of new apps with its setting.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPrivacyScreensTest {
    private static int installAndCount(Application app, AppPrivacyManager apm, String pkg) throws Exception {
        int before = apm.getThreatCount();
        DeviceScanTest.install(app, pkg);
        RealtimeScanTest.deliver(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        for (int i = 0; i < 30 && apm.getThreatCount() == before; i++) {
            Thread.sleep(100);
        }
        return apm.getThreatCount();
    }

    @Test
    public void privacyPaneListsTheRiskyAppsAndTheDetailsShowTheirReputation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        HttpServer server = AppPrivacyManagerTest.startCloud(app);
        try {
            DeviceScanTest.install(app, "com.example.ads");
            DeviceScanTest.install(app, "com.example.tracker");
            DeviceScanTest.install(app, "com.example.notes");
            AppPrivacyManager apm = AppPrivacyManager.getInstance(app);
            apm.startInitialScan();
            for (int i = 0; i < 100 && apm.getFirstRunState() != 2; i++) {
                Thread.sleep(100);
            }

            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    new Intent("mcafee.intent.action.main.privacy")).setup().get();
            TextView reminder = main.findViewById(R.id.reminder);
            assertEquals("2 apps may put your privacy at risk.", reminder.getText().toString().trim());
            TextView autoscan = main.findViewById(R.id.autoscan_status);
            assertTrue(autoscan.getText().toString(), autoscan.getText().toString().trim().endsWith(app.getString(R.string.state_on)));
            // Auto-scan on: a new app is looked up as it is installed; off: it is not (the virus
            // scan's own cloud lookups of new apps aside).
            Settings2.getInstance(app).set("SETTINGS", "CloudScan", "false");
            assertEquals(3, installAndCount(app, apm, "com.example.tracker2"));
            apm.disableRealtimeScan();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(autoscan.getText().toString().trim().endsWith(app.getString(R.string.state_off)));
            assertEquals(3, installAndCount(app, apm, "com.example.tracker3"));

            List<AppData> apps = new ArrayList<AppData>();
            apm.loadNotableApps(apps);
            assertEquals(3, apps.size());
            assertEquals("com.example.ads", apps.get(2).pkgName);
            AppDetailsActivity details = Robolectric.buildActivity(AppDetailsActivity.class,
                    new Intent("mcafee.intent.action.ap.appdetails").putExtra("App_Data", apps.get(0))).setup().get();
            assertEquals("Privacy: Ads (rating 4)",
                    ((TextView) details.findViewById(R.id.ap_details_category)).getText().toString());
        } finally {
            server.stop(0);
        }
    }
}
