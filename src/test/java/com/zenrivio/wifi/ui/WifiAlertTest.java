package com.zenrivio.wifi.ui;

import static com.zenrivio.wifi.WifiTestSupport.await;
import static com.zenrivio.wifi.WifiTestSupport.connect;
import static com.zenrivio.wifi.WifiTestSupport.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.lorberia.service.WearableCommandsTest;
import com.zenrivio.android.wifi.result.WifiRisk.RiskType;
import com.zenrivio.resources.R;
import com.zenrivio.wifi.WiFiRiskManager;
import com.zenrivio.wifi.WifiTestSupport;
import com.zenrivio.wifi.storage.WiFiStorageAgent;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The alert's buttons and what the saved choices do afterwards, and the saved-list screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiAlertTest {
    private static final String SSID = "\"Cafe\"";
    private Application app;
    private SavedListManager savedList;

    @Before
    public void start() throws Exception {
        app = WifiTestSupport.startApp(WifiTestSupport.SINGLETONS);
        connect(app, "Cafe", "aa:bb:cc:00:00:09", 0x0100007F, scan("Cafe", "aa:bb:cc:00:00:09", "[ESS]"));
        savedList = SavedListManager.getInstance(app);
    }

    /** The alert as the launcher opens it for a risk of the given type. */
    private <T extends Activity> T alert(Class<T> type, RiskType risk) {
        Bundle extras = new Bundle();
        extras.putString("detection_threat_type", risk.name());
        Intent intent = new Intent(app, type).putExtra("wifi ssid", SSID).putExtra("wifi bssid", "aa:bb:cc:00:00:09")
                .putExtra("extra_info", extras);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void alertButtonsStayTrustAndDisconnectAndTheWatchBlocks() throws Exception {
        Activity stay = alert(OpenWiFiDetectionActivity.class, RiskType.OpenWifi);
        stay.findViewById(R.id.button_connect_now).performClick();
        assertTrue(stay.isFinishing());
        Activity disconnect = alert(OpenWiFiDetectionActivity.class, RiskType.OpenWifi);
        disconnect.findViewById(R.id.button_disconnect).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(savedList.getSavedList().isEmpty());

        Activity trust = alert(OpenWiFiDetectionActivity.class, RiskType.OpenWifi);
        trust.findViewById(R.id.button_connect_always).performClick();
        assertTrue(trust.isFinishing());
        assertTrue(await(() -> savedList.hasBlockedEntry(SSID, RiskType.OpenWifi)));

        // the spoofing alert goes to the watch too (action 3), which answers "trust" (2)
        ConfigManager.getInstance(app).setValue(ConfigManager.Configuration.WATCH_MANAGER_NOTIFICATION, "true");
        Robolectric.buildService(WearableCommandsTest.Watch.class).create();
        WearableCommandsTest.Watch.action = -1;
        alert(ARPDetectionActivity.class, RiskType.ARPSpoofing);
        assertTrue(await(() -> WearableCommandsTest.Watch.action == 3));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.mms.wear.arp_receiver").putExtra("wear_command_type", 2));
        assertTrue(await(() -> savedList.isAllowedFor(SSID, null, RiskType.ARPSpoofing)));
    }

    @Test
    public void trustedNetworkRaisesNoAlertAgain() throws Exception {
        Activity trust = alert(OpenWiFiDetectionActivity.class, RiskType.OpenWifi);
        trust.findViewById(R.id.button_connect_always).performClick();
        assertTrue(await(() -> savedList.hasBlockedEntry(SSID, RiskType.OpenWifi)));
        shadowOf(app).clearNextStartedActivities();
        WiFiStorageAgent.getSharedStorage(app).getEditor().putBoolean("WiFiprotection", true).commit();
        app.sendBroadcast(new Intent(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION));
        assertEquals(RiskType.OpenWifi, await(() -> WiFiRiskManager.getInstance(app).getRisk() == null ? null
                : WiFiRiskManager.getInstance(app).getRisk().getRiskType()));
        WifiTestSupport.idle(3);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void savedListScreenListsAndDeletesEntries() throws Exception {
        alert(OpenWiFiDetectionActivity.class, RiskType.OpenWifi).findViewById(R.id.button_connect_always).performClick();
        alert(ARPDetectionActivity.class, RiskType.ARPSpoofing);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.mms.wear.arp_receiver").putExtra("wear_command_type", 2));
        assertTrue(await(() -> savedList.getSavedList().size() == 1));
        Activity screen = Robolectric.buildActivity(SavedListActivity.class, new Intent(app, SavedListActivity.class)).setup().get();
        ListView list = screen.findViewById(R.id.saved_list);
        assertTrue(await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        screen.findViewById(R.id.btn_remove).performClick();
        assertTrue(await(() -> savedList.getSavedList().isEmpty()));
        assertFalse(savedList.hasBlockedEntry(SSID, RiskType.OpenWifi));
    }
}
