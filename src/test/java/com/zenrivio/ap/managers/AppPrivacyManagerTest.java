package com.zenrivio.ap.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.data.AppDataUtils;
import com.zenrivio.cloudscan.mc20.CloudScanManager;
import com.zenrivio.vsm.sdk.DeviceScanTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The privacy scan of the installed apps against a loopback stand-in of the cloud scan server,
 * which rates the apps whose name holds "tracker" (4) or "ads" (3) as notable.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPrivacyManagerTest {
    private HttpServer server;

    /**
     * Starts the stand-in and points the cloud settings at it.
     */
    public static HttpServer startCloud(Context context) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/scan", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            StringBuilder apps = new StringBuilder();
            for (String pkg : body.split("\"package\":\"")) {
                if (pkg.startsWith("com.example.")) {
                    pkg = pkg.substring(0, pkg.indexOf('"'));
                    int rating = pkg.contains("tracker") ? 4 : pkg.contains("ads") ? 3 : 1;
                    apps.append(apps.length() == 0 ? "" : ",").append("{\"package\":\"").append(pkg)
                            .append("\",\"rating\":1,\"privacy\":{\"category\":\"Ads\",\"categoryRating\":")
                            .append(rating).append(",\"notable\":").append(rating > 1 ? 1 : 0).append("}}");
                }
            }
            byte[] b = ("{\"apps\":[" + apps + "]}").getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            OutputStream out = ex.getResponseBody();
            out.write(b);
            out.close();
        });
        server.start();
        CloudScanManager csm = CloudScanManager.getInstance(context);
        CloudScanManager.StringPair scan = new CloudScanManager.StringPair();
        scan.first = "http://127.0.0.1:" + server.getAddress().getPort() + "/scan";
        csm.getPreferences().setScanServer(scan);
        csm.enableByUser();
        return server;
    }

    @After
    public void tearDown() {
        server.stop(0);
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
