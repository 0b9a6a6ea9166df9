package com.zenrivio.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.wifi.WifiConfiguration;

import com.zenrivio.android.wifi.credential.BasicCredentials;
import com.zenrivio.android.wifi.credential.Credentials;
import com.zenrivio.android.wifi.impl.result.ArpSpoofingRisk;
import com.zenrivio.android.wifi.impl.result.OpenWifiRisk;
import com.zenrivio.android.wifi.impl.result.RiskCollector;
import com.zenrivio.android.wifi.impl.scanner.OpenWifiScanner;
import com.zenrivio.android.wifi.result.WifiRisk;
import com.zenrivio.wifi.ui.SavedListManager;
import com.zenrivio.wifi.util.WifiNetworkRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules the Wi-Fi jobs rest on: the kept risk only rises, how a network's security is read,
 * and which saved choices cover which risks.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiRulesTest {

    private static RiskCollector result(Credentials creds, WifiRisk risk) {
        RiskCollector collector = new RiskCollector(creds);
        collector.addRisk(risk);
        return collector;
    }

    @Test
    public void keptRiskOnlyRisesAndListenersHearEachChange() throws Exception {
        Application app = WifiTestSupport.startApp("com.zenrivio.wifi.WiFiRiskManager");
        WiFiRiskManager manager = WiFiRiskManager.getInstance(app);
        final List<WifiRisk> heard = new ArrayList<>();
        manager.addListener(new WiFiRiskManager.WiFiRiskListener() {
            public void onConnectionLost() {
            }

            public void onRiskChanged(Credentials scanResult, WifiRisk risk, Object object) {
                heard.add(risk);
            }

            public void onConnect(BasicCredentials credentials) {
            }
        });
        BasicCredentials cafe = new BasicCredentials("Cafe", "aa:bb:cc:dd:ee:01");
        WifiRisk arp = new ArpSpoofingRisk(app, "11:11:11:11:11:11", "127.0.0.1", "aa:bb:cc:dd:ee:01", "Cafe", 1L);
        manager.onRiskFound(result(cafe, arp));
        manager.onRiskFound(result(cafe, new OpenWifiRisk(app, 2L)));
        assertEquals(WifiRisk.RiskLevel.High, manager.getRiskLevel());
        assertEquals(1, heard.size());
        // A result without risks clears it, and so does a disconnect.
        manager.onRiskFound(new RiskCollector(cafe));
        assertNull(manager.getRisk());
        manager.onRiskFound(result(cafe, arp));
        manager.onConnect(cafe);
        manager.onDisconnected();
        assertEquals(WifiRisk.RiskLevel.Low, manager.getRiskLevel());
        assertNull(manager.getConnectedWifi());
    }

    @Test
    public void networkSecurityIsReadFromTheSavedNetworkOrTheScanCapabilities() {
        OpenWifiScanner scanner = new OpenWifiScanner(RuntimeEnvironment.getApplication());
        assertEquals("WPA_EAP", scanner.parseAuthType("[WPA2-EAP-CCMP][ESS]").name());
        assertEquals("WPA2_PSK", scanner.parseAuthType("[WPA2-PSK-CCMP][ESS]").name());
        assertEquals("WEP", scanner.parseAuthType("[WEP][ESS]").name());
        assertEquals("NONE", scanner.parseAuthType("[ESS]").name());
        WifiConfiguration wep = new WifiConfiguration();
        wep.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wep.wepKeys[0] = "\"secret\"";
        assertEquals("WEP", scanner.getAuthType(wep).name());
        WifiConfiguration open = new WifiConfiguration();
        open.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        assertEquals("NONE", scanner.getAuthType(open).name());
    }

    @Test
    public void trustCoversRisksOfItsLevelAndBelowAndBlockIsKeptApart() throws Exception {
        Application app = WifiTestSupport.startApp("com.zenrivio.wifi.ui.SavedListManager");
        SavedListManager list = SavedListManager.getInstance(app);
        save(list, "Cafe", WifiRisk.RiskType.ARPSpoofing, 2);
        save(list, "Mall", WifiRisk.RiskType.OpenWifi, 2);
        save(list, "Bar", WifiRisk.RiskType.Karma, 1);
        assertTrue(WifiTestSupport.await(() -> list.getSavedList().size() == 3));
        // Trusting a network against an attack also trusts it when it is merely open.
        assertTrue(list.hasBlockedEntry("Cafe", WifiRisk.RiskType.OpenWifi));
        assertTrue(list.hasBlockedEntry("Cafe", WifiRisk.RiskType.SSLStrip));
        // Trusting an open network does not cover an attack on it.
        assertTrue(list.hasBlockedEntry("Mall", WifiRisk.RiskType.OpenWifi));
        assertFalse(list.hasBlockedEntry("Mall", WifiRisk.RiskType.ARPSpoofing));
        // A blocked network is no trusted one.
        assertTrue(list.isAllowed("Bar", "b"));
        assertFalse(list.hasBlockedEntry("Bar", WifiRisk.RiskType.Karma));
        assertFalse(list.isAllowed("Cafe", "b"));
    }

    private static void save(SavedListManager list, String ssid, WifiRisk.RiskType type, int choice) {
        WifiNetworkRecord record = new WifiNetworkRecord();
        record.ssid = ssid;
        record.bssid = "b";
        record.riskType = type;
        record.riskCount = choice;
        record.timestamp = System.currentTimeMillis();
        list.saveEntry(record);
    }
}
