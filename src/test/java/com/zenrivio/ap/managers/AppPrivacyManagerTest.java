package com.zenrivio.ap.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.data.AppDataUtils;
import com.zenrivio.cloudscan.mc20.CloudScanManager;
import com.zenrivio.vsm.sdk.DeviceScanTest;

import cloudscanserver.CloudScanServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The privacy scan of the installed apps against the cloud scan server's stand-in, which rates the
 * test apps' privacy: those named "tracker..." 4 and "ads" 3 (notable), "notes" 1.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPrivacyManagerTest {
    private CloudScanServerStandIn server;

    /**
     * Starts the stand-in with the test apps' privacy ratings and points the cloud settings at it.
     */
    public static CloudScanServerStandIn startCloud(Context context) throws Exception {
        CloudScanServerStandIn server = new CloudScanServerStandIn();
        String[] pkgs = {"tracker", "tracker2", "tracker3", "ads", "notes"};
        int[] ratings = {4, 4, 4, 3, 1};
        for (int i = 0; i < pkgs.length; i++) {
            server.rate("com.example." + pkgs[i], 1, "{\"privacy\":{\"category\":\"Ads\",\"categoryRating\":"
                    + ratings[i] + ",\"notable\":" + (ratings[i] > 1 ? 1 : 0) + "}}");
        }
        CloudScanManager csm = CloudScanManager.getInstance(context);
        CloudScanManager.StringPair scan = new CloudScanManager.StringPair();
        scan.first = server.url("/scan");
        csm.getPreferences().setScanServer(scan);
        csm.enableByUser();
        return server;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initialScanFindsTheNotableAppUntilItIsIgnored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(context).awaitInitialization();
        server = startCloud(context);
        DeviceScanTest.install(context, "com.example.tracker");
        DeviceScanTest.install(context, "com.example.notes");
        AppPrivacyManager apm = AppPrivacyManager.getInstance(context);

        apm.startInitialScan();
        for (int i = 0; i < 100 && apm.getFirstRunState() != 2; i++) {
            Thread.sleep(100);
        }

        assertEquals(2, apm.getProtectionState());
        assertTrue(apm.getLastScanTime() > 0);
        List<AppData> apps = new ArrayList<AppData>();
        apm.loadNotableApps(apps);
        AppDataUtils.loadAppInfo(context.getPackageManager(), apps);
        assertEquals(1, apps.size());
        assertEquals("com.example.tracker", apps.get(0).pkgName);
        assertEquals(1, apm.getThreatCount());

        apm.ignoreApps(Collections.singletonList("com.example.tracker"));
        assertEquals(0, apm.getThreatCount());
    }
}
