package com.zenrivio.cloudscan.mc20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.dsf.scan.core.ScanResult;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.scan.impl.AppScanObj;
import com.zenrivio.dsf.scan.impl.CloudAppScanner;
import com.zenrivio.dsf.scan.impl.Detection;
import com.zenrivio.vsm.core.report.ScanReporter;
import com.zenrivio.vsm.sdk.DeviceScanTest;

import cloudscanserver.CloudScanServerStandIn;
import infectionreportserver.InfectionReportServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * App reputation from the cloud scan server and the infection report upload, against the
 * stand-ins of both servers.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudScanTest {
    private CloudScanServerStandIn server;
    private InfectionReportServerStandIn reports;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new CloudScanServerStandIn();
        server.rate("com.example.shady", 4, "{\"category\":{\"infectionType\":3,\"name\":\"Android/Shady\"},"
                + "\"descriptions\":[\"Sends SMS\"],\"urls\":[{\"name\":\"bad.example\",\"rating\":3}]}");
        server.rate("com.example.calculator", 1, null);
        reports = new InfectionReportServerStandIn("mac-key");
        context = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(context).awaitInitialization();
        CloudScanManager csm = CloudScanManager.getInstance(context);
        CloudScanManager.StringPair scan = new CloudScanManager.StringPair();
        scan.first = server.url("/scan");
        scan.second = "test-key";
        csm.getPreferences().setScanServer(scan);
        csm.enableByUser();
    }

    @After
    public void tearDown() {
        server.stop();
        reports.stop();
    }

    @Test
    public void cloudRatingDecidesAndIsKept() throws Exception {
        DeviceScanTest.install(context, "com.example.shady");
        DeviceScanTest.install(context, "com.example.calculator");
        CloudAppScanner scanner = new CloudAppScanner(context);

        ScanResult bad = scanner.scan(new AppScanObj(context, "com.example.shady"));
        ScanResult good = scanner.scan(new AppScanObj(context, "com.example.calculator"));

        Threat t = bad.getThreats()[0];
        assertEquals("Android/Shady", t.getName());
        assertEquals("4", t.getMeta("ThreatMeta.McRepRating"));
        assertEquals(0, good.getThreats().length);
        ReputationResult rep = CloudScanManager.getInstance(context).getScanResultStore()
                .getScanResult("com.example.shady", 15).reputation;
        assertEquals("Sends SMS", rep.descriptions.get(0).desc);
        assertEquals("bad.example", rep.urls.get(0).name);
        assertTrue(server.requests.get(0).contains("\"package\":\"com.example.shady\""));
    }

    @Test
    public void serverDownLeavesTheAppUnscanned() throws Exception {
        DeviceScanTest.install(context, "com.example.shady");
        server.stop();
        AppScanObj obj = new AppScanObj(context, "com.example.shady");

        assertNull(new CloudAppScanner(context).scan(obj));
        assertEquals(2, obj.getAttribute("CloudAppScanner.FailType"));
    }

    @Test
    public void detectionIsUploadedAsInfectionReport() throws Exception {
        DeviceScanTest.install(context, "com.example.fakebank");
        CloudSettingsImpl settings = SettingsProvider.getSettings(context);
        CloudScanManager.StringPair det = new CloudScanManager.StringPair();
        det.first = reports.url("/det");
        det.second = "mac-key";
        settings.setDetectionServer(det);
        settings.setWifiOnly(false);
        AppScanObj obj = new AppScanObj(context, "com.example.fakebank");
        Threat t = Threat.create("app", "com.example.fakebank", Threat.Type.Trojan, "Android/FakeBank.A",
                null, null, 0, "fakebank");

        ScanReporter.reportDetection(context, new CloudAppScanner(context), new Detection(obj, t, "mcs"), 1);
        for (int i = 0; i < 100 && ActionReportSender.getInstance(context).getInfectionReports().isEmpty(); i++) {
            Thread.sleep(100);
        }
        InfectionReportSender.send(context);
        for (int i = 0; i < 100 && ActionReportSender.getInstance(context).getInfectionReports().size() > 0; i++) {
            Thread.sleep(100);
        }

        assertEquals(0, ActionReportSender.getInstance(context).getInfectionReports().size());
        String xml = reports.reports.get(reports.reports.size() - 1);
        assertTrue(xml, xml.contains("<name>com.example.fakebank</name>"));
        assertTrue(xml, xml.contains("Android/FakeBank.A</detection>"));
    }
}
