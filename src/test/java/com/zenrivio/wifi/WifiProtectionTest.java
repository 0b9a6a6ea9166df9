package com.zenrivio.wifi;

import static com.zenrivio.wifi.WifiTestSupport.await;
import static com.zenrivio.wifi.WifiTestSupport.connect;
import static com.zenrivio.wifi.WifiTestSupport.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.android.wifi.config.WifiSettings;
import com.zenrivio.android.wifi.impl.monitor.ArpDetector;
import com.zenrivio.android.wifi.impl.monitor.ArpTableMonitor;
import com.zenrivio.android.wifi.impl.monitor.NeighborSpoofingDetector;
import com.zenrivio.android.wifi.impl.monitor.NeighborSpoofingMonitor;
import com.zenrivio.android.wifi.impl.result.WifiAuthType;
import com.zenrivio.android.wifi.report.db.WifiDataCache;
import com.zenrivio.android.wifi.result.WifiRisk.RiskType;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.wifi.storage.WiFiStorageAgent;
import com.zenrivio.wifi.ui.ARPDetectionActivity;
import com.zenrivio.wifi.ui.OpenWiFiDetectionActivity;
import com.zenrivio.wifi.ui.SSLStripDetectionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import wifiserver.WifiServerStandIn;

/**
 * The Wi-Fi protection jobs from the app's start: the framework starts the Wi-Fi component, the
 * user turns protection on, and the host connects to networks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiTestSupport.JvmNetwork.class)
public class WifiProtectionTest {
    static final int LOOPBACK_GATEWAY = 0x0100007F;

    private Application app;
    private WifiServerStandIn server;

    private static final String ARP_HEADER = "IP address HW type Flags HW address Mask Device\n";
    private File arp;
    private File neighbours;

    /** Every test reads its own gateway and neighbour tables, never the machine's. */
    @Before
    public void start() throws Exception {
        arp = File.createTempFile("arp", ".txt");
        neighbours = File.createTempFile("neigh", ".txt");
        table(arp, ARP_HEADER + "127.0.0.1 0x1 0x2 11:11:11:11:11:11 * wlan0\n");
        table(neighbours, "fe80::1 dev wlan0 lladdr 33:33:33:33:33:33 router REACHABLE\n");
        System.setProperty("wifi.arp_table", arp.getPath());
        System.setProperty("wifi.neighbor_command", "cat " + neighbours.getPath());
        app = WifiTestSupport.startApp(WifiTestSupport.SINGLETONS);
        server = new WifiServerStandIn(WifiSettings.getInstance(app).getSslStripToken());
    }

    /** Ends this test's monitor threads, which would otherwise go on reading the next test's tables. */
    @After
    public void stop() {
        WiFiRiskManager.getInstance(app).stopScanning();
        server.stop();
    }

    /** Replaces a table at once, so that a monitor never reads it half written. */
    private static void table(File file, String text) throws Exception {
        File next = new File(file.getPath() + ".new");
        Files.writeString(next.toPath(), text);
        Files.move(next.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Whether the monitor's first check has read the table that later ones are compared with. */
    private static boolean firstCheckDone(Object monitor, Class<?> detector, String field) throws Exception {
        Field read = detector.getDeclaredField(field);
        read.setAccessible(true);
        return read.get(monitor) != null;
    }

    private void setting(String key, Object value) {
        EditableStorage.Editor editor = ((EditableStorage) new StorageManagerDelegate(app).getStorage(WifiSettings.NAME)).getEditor();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    private void protection(boolean on) {
        WiFiStorageAgent.getSharedStorage(app).getEditor().putBoolean("WiFiprotection", on).commit();
    }

    private RiskType risk() {
        WiFiRiskManager manager = WiFiRiskManager.getInstance(app);
        return manager.getRisk() == null ? null : manager.getRisk().getRiskType();
    }

    private String nextAlert() throws Exception {
        Intent intent = await(() -> shadowOf(app).getNextStartedActivity());
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void openNetworkRaisesItsRiskAndTheOpenWifiAlertSecuredNetworkNone() throws Exception {
        setting("ssl_strip_enabled", false);
        protection(true);
        connect(app, "Home", "aa:bb:cc:00:00:01", LOOPBACK_GATEWAY, scan("Home", "aa:bb:cc:00:00:01", "[WPA2-PSK-CCMP][ESS]"));
        assertTrue(await(() -> WiFiRiskManager.getInstance(app).getConnectedWifi() != null));
        WifiTestSupport.idle(3);
        assertNull(risk());
        assertNull(shadowOf(app).getNextStartedActivity());
        connect(app, "Cafe", "aa:bb:cc:00:00:02", LOOPBACK_GATEWAY, scan("Cafe", "aa:bb:cc:00:00:02", "[ESS]"));
        assertEquals(RiskType.OpenWifi, await(this::risk));
        assertEquals(OpenWiFiDetectionActivity.class.getName(), nextAlert());
    }

    @Test
    public void wepNetworkRaisesItsRiskAndOpensTheOpenWifiAlertWithItsAuthType() throws Exception {
        setting("ssl_strip_enabled", false);
        protection(true);
        connect(app, "Old", "aa:bb:cc:00:00:0a", LOOPBACK_GATEWAY, scan("Old", "aa:bb:cc:00:00:0a", "[WEP][ESS]"));
        assertEquals(RiskType.WepWifi, await(this::risk));
        Intent alert = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(OpenWiFiDetectionActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals(RiskType.OpenWifi.name(), alert.getBundleExtra("extra_info").getString("detection_threat_type"));
        assertEquals(WifiAuthType.WEP.ordinal(), alert.getBundleExtra("extra_info").getInt("authentication_type"));
    }

    @Test
    public void protectionSwitchTurnsMonitoringOnAndOffUnderTheLicence() throws Exception {
        setting("ssl_strip_enabled", false);
        connect(app, "Cafe", "aa:bb:cc:00:00:08", LOOPBACK_GATEWAY, scan("Cafe", "aa:bb:cc:00:00:08", "[ESS]"));
        WifiTestSupport.idle(3);
        assertNull(risk());
        assertTrue(new ComponentRegistrar(app).isEnabled("wp"));
        protection(true);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        assertEquals(RiskType.OpenWifi, await(this::risk));
        protection(false);
        assertFalse(WiFiStorageAgent.getSharedStorage(app).getBoolean("WiFiprotection", true));
    }

    @Test
    public void gatewayMacChangeRaisesArpSpoofingAndNeighbourChangeNeighbourSpoofing() throws Exception {
        setting("ssl_strip_enabled", false);
        protection(true);
        connect(app, "Cafe", "aa:bb:cc:00:00:03", LOOPBACK_GATEWAY, scan("Cafe", "aa:bb:cc:00:00:03", "[WPA2-PSK-CCMP][ESS]"));
        assertTrue(await(() -> firstCheckDone(ArpTableMonitor.getInstance(app), ArpDetector.class, "mac")
                && firstCheckDone(NeighborSpoofingMonitor.getInstance(app), NeighborSpoofingDetector.class, "ssid")));
        table(arp, ARP_HEADER + "127.0.0.1 0x1 0x2 22:22:22:22:22:22 * wlan0\n");
        assertEquals(RiskType.ARPSpoofing, await(this::risk));
        assertEquals(ARPDetectionActivity.class.getName(), nextAlert());
        table(neighbours, "fe80::1 dev wlan0 lladdr 44:44:44:44:44:44 router REACHABLE\n");
        assertEquals(RiskType.NeighborSpoofing, await(() -> risk() == RiskType.NeighborSpoofing ? risk() : null));
    }

    @Test
    public void neighbourLeavingTheTableRaisesNothingAndItsNewAddressNeighbourSpoofing() throws Exception {
        // The neighbour command also counts its runs, so the test knows which tables were read.
        File reads = File.createTempFile("reads", ".txt");
        File command = File.createTempFile("neigh", ".sh");
        Files.writeString(command.toPath(), "cat " + neighbours.getPath() + "\necho >> " + reads.getPath() + "\n");
        System.setProperty("wifi.neighbor_command", "sh " + command.getPath());
        setting("ssl_strip_enabled", false);
        protection(true);
        connect(app, "Cafe", "aa:bb:cc:00:00:09", LOOPBACK_GATEWAY, scan("Cafe", "aa:bb:cc:00:00:09", "[WPA2-PSK-CCMP][ESS]"));
        assertTrue(await(() -> firstCheckDone(NeighborSpoofingMonitor.getInstance(app), NeighborSpoofingDetector.class, "ssid")));
        table(neighbours, "");
        long before = Files.size(reads.toPath());
        // A check ends before the next one runs the command, so the third run from here follows a whole check of the empty table.
        assertEquals("checked", await(() -> risk() != null ? risk().name()
                : Files.size(reads.toPath()) >= before + 3 ? "checked" : null));
        table(neighbours, "fe80::1 dev wlan0 lladdr 44:44:44:44:44:44 router REACHABLE\n");
        assertEquals(RiskType.NeighborSpoofing, await(this::risk));
    }

    @Test
    public void probePageOverPlainHttpRaisesSslStripAndOneBssidWithTwoSsidsKarma() throws Exception {
        setting("ssl_strip_url", server.url("/probe"));
        protection(true);
        connect(app, "Cafe", "aa:bb:cc:00:00:04", LOOPBACK_GATEWAY, scan("Cafe", "aa:bb:cc:00:00:04", "[WPA2-PSK-CCMP][ESS]"));
        assertEquals(RiskType.SSLStrip, await(this::risk));
        assertEquals(SSLStripDetectionActivity.class.getName(), nextAlert());
        setting("ssl_strip_enabled", false);
        connect(app, "Free", "aa:bb:cc:00:00:05", LOOPBACK_GATEWAY, scan("Free", "aa:bb:cc:00:00:05", "[WPA2-PSK-CCMP][ESS]"),
                scan("Airport", "aa:bb:cc:00:00:05", "[WPA2-PSK-CCMP][ESS]"));
        assertEquals(RiskType.Karma, await(() -> risk() == RiskType.Karma ? risk() : null));
    }

    @Test
    public void wifiReportsAreCollectedAndUploaded() throws Exception {
        setting("server_url", server.url("/report"));
        setting("report_interval", 0L);
        setting("ssl_strip_enabled", false);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        protection(true);
        connect(app, "Cafe", "aa:bb:cc:00:00:06", LOOPBACK_GATEWAY, scan("Cafe", "aa:bb:cc:00:00:06", "[WPA2-PSK-CCMP][ESS]"));
        assertTrue(await(() -> WifiDataCache.getInstance(app).containsBssid("aa:bb:cc:00:00:06")));
        // Leaving the network ends the connection record; the next connection uploads the reports.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        WifiTestSupport.idle(4);
        connect(app, "Home", "aa:bb:cc:00:00:07", LOOPBACK_GATEWAY, scan("Home", "aa:bb:cc:00:00:07", "[WPA2-PSK-CCMP][ESS]"));
        String report = await(() -> server.reports.isEmpty() ? null : server.reports.get(0));
        assertTrue(report, report.contains("aa:bb:cc:00:00:06") || report.contains("Cafe"));
    }
}
