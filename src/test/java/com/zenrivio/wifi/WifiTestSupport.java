package com.zenrivio.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.zenrivio.android.framework.AppStart;
import com.zenrivio.android.framework.FrameworkManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helper: starts the app afresh (its singletons from earlier tests dropped), and plays the
 * host's part for a Wi-Fi connection.
 */
public final class WifiTestSupport {
    private WifiTestSupport() {
    }

    /** The app's singletons that hold a context, a registration or a cache. */
    public static final String[] SINGLETONS = {"com.zenrivio.android.framework.FrameworkManager",
            "com.zenrivio.android.collect.TaskExecutor", "com.zenrivio.android.settings.StorageManagerDelegate",
            "com.zenrivio.android.network.NetworkManagerDelegate",
            "com.zenrivio.wifi.WiFiRiskManager", "com.zenrivio.android.wifi.impl.monitor.ArpTableMonitor",
            "com.zenrivio.android.wifi.impl.monitor.NeighborSpoofingMonitor", "com.zenrivio.wifi.ui.SavedListManager",
            "com.zenrivio.wifi.ui.WifiActivityLauncher", "com.zenrivio.android.wifi.config.WifiSettings",
            "com.zenrivio.android.wifi.impl.Utils.LocalHistoryDb", "com.zenrivio.wifi.storage.WiFiStorageAgent",
            "com.zenrivio.android.wifi.impl.Utils.WifiUtils", "com.zenrivio.wsstorage.StateManager",
            "com.zenrivio.android.wifi.report.collectors.DataCollectionManager",
            "com.zenrivio.android.wifi.report.upload.ReportManager", "com.zenrivio.android.wifi.report.db.WifiDataCache",
            "com.zenrivio.riskrating.RiskRatingManager", "com.zenrivio.monitor.MMSAccessibilityManager"};

    /** Lets Network.openConnection resolve names on the JVM, which lacks Android's per-network lookup. */
    @Implements(Network.class)
    public static class JvmNetwork extends ShadowNetwork {
        @Implementation
        protected InetAddress[] getAllByName(String host) throws UnknownHostException {
            return InetAddress.getAllByName(host);
        }
    }

    /** Drops the singletons of earlier tests, then runs the application's start again and waits for it. */
    public static Application startApp(String... singletonClasses) throws Exception {
        AppStart.awaitStart();
        for (String name : singletonClasses) {
            Class<?> c = Class.forName(name);
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) {
                    continue;
                }
                f.setAccessible(true);
                if (f.getType().isEnum()) {
                    f.set(null, Enum.valueOf(f.getType().asSubclass(Enum.class), "None"));
                } else if (!f.getType().isPrimitive() && f.getType() != String.class) {
                    f.set(null, null);
                }
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_WIFI_STATE);
        if (java.util.Arrays.asList(singletonClasses).contains(FrameworkManager.class.getName())) {
            app.onCreate();
            FrameworkManager.getInstance(app).awaitInitialization();
        }
        return app;
    }

    /** The host connects to a network: connection info, scan results, DHCP gateway and connectivity. */
    public static void connect(Context context, String ssid, String bssid, int gateway, ScanResult... scans) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
        List<ScanResult> list = new ArrayList<>();
        for (ScanResult scan : scans) {
            list.add(scan);
        }
        shadowOf(wifi).setScanResults(list);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = gateway;
        shadowOf(wifi).setDhcpInfo(dhcp);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(net);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(100), net);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    public static ScanResult scan(String ssid, String bssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        return result;
    }

    /** Lets the app run for some seconds. */
    public static void idle(int seconds) throws Exception {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            Thread.sleep(100);
        }
    }

    /** Runs the main looper and the app's background threads until the condition holds (10 s at most). */
    public static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        return null;
    }
}
