package com.zenrivio.android.wifi.impl;

import android.content.Context;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import com.zenrivio.android.wifi.WifiCredentialScorer;
import com.zenrivio.android.wifi.WifiResultCallback;
import com.zenrivio.android.wifi.WifiScanner;
import com.zenrivio.android.wifi.impl.monitor.ArpTableMonitor;
import com.zenrivio.android.wifi.impl.monitor.NeighborSpoofingMonitor;
import com.zenrivio.android.wifi.realtime.WifiStateChangeListener;
import com.zenrivio.android.wifi.report.collectors.WifiStateChangeReceiver;
import com.zenrivio.android.wifi.result.WifiResult;

/**
 * The real-time Wi-Fi check: while started, connection broadcasts run the scanners and the ARP
 * and neighbour monitors, and their results reach the given WifiScanner. The report collection
 * receiver is registered once, when this is created.
 */
public class WifiSecurityScan {
    private final Context context;
    private WifiStateChangeListener receiver;

    public WifiSecurityScan(Context context) {
        this.context = context.getApplicationContext();
        WifiStateChangeReceiver.register(this.context);
    }

    public synchronized void start(WifiCredentialScorer scorer, final WifiScanner scanner) {
        if (receiver != null) {
            return;
        }
        ArpTableMonitor.getInstance(context).setRealTimeEnabled(true);
        NeighborSpoofingMonitor.getInstance(context).setRealTimeEnabled(true);
        receiver = new WifiStateChangeListener(scorer, new WifiResultCallback() {
            @Override
            public void onResult(WifiResult result) {
                scanner.onRiskFound(result);
            }
        });
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction("com.zenrivio.permission.ACCESS_FINE_LOCATION_GRANTED");
        context.registerReceiver(receiver, filter);
    }

    public synchronized void stop() {
        ArpTableMonitor.getInstance(context).setRealTimeEnabled(false);
        NeighborSpoofingMonitor.getInstance(context).setRealTimeEnabled(false);
        ArpTableMonitor.getInstance(context).stop();
        NeighborSpoofingMonitor.getInstance(context).stop();
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
