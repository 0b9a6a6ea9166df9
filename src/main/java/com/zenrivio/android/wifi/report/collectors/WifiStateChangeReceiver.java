/*
 * Watches Wi-Fi supplicant and network state broadcasts, plus location-provider and
 * permission-grant broadcasts on newer API levels, and turns them into connect and disconnect
 * calls on DataCollectionManager. Each broadcast that finds the supplicant COMPLETED schedules a
 * check two seconds later on the TaskExecutor handler. A shared counter guarded by lock lets only
 * the latest scheduled check act. That check reads the live connection state, so a disconnect is
 * reported only when a COMPLETED event is followed by Wi-Fi no longer being connected.
 */
package com.zenrivio.android.wifi.report.collectors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.credential.BasicCredentials;
import com.zenrivio.android.wifi.impl.Utils.WifiUtils;
import com.zenrivio.android.wifi.report.utils.DataUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class WifiStateChangeReceiver extends BroadcastReceiver {

    /**
     * Set by each onReceive before any lookup; until then getWifiInfo returns null because the
     * failing call is caught.
     */
    private Context context = null;

    /**
     * Count of COMPLETED events since the last handled check; each event's value becomes the id of
     * its check.
     */
    private int pendingCount = 0;

    private Object lock = new Object();

    private AtomicBoolean reporting = new AtomicBoolean(false);

    WifiStateChangeReceiver() {
    }

    private void onStateAction(String action) {
        if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)
                || WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)
                || LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)
                || "com.zenrivio.permission.ACCESS_FINE_LOCATION_GRANTED".equals(action)) {

            WifiInfo wifiInfo = getWifiInfo();
            if(wifiInfo==null)
                return;

            SupplicantState state = wifiInfo.getSupplicantState();
            if (Log2.isLoggable("ChangeListener", Log.DEBUG)) {
                Log2.debug("ChangeListener", "WifiStateChangeReceiver state is " + state);
                Log2.debug("ChangeListener", "WifiStateChangeReceiver state is " + WifiInfo.getDetailedStateOf(state));
            }

            // Other supplicant states schedule nothing, so a drop without a later COMPLETED never
            // reaches onDisconnect.
            if (state == SupplicantState.COMPLETED) {

                synchronized(lock){
                    pendingCount++;
                    final int id = pendingCount;
                    // Only the latest completion within the delay is handled
                    TaskExecutor.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handleCompletion(id);
                        }
                    },2000);
                }
            }

        }
    }

    private void handleCompletion(int id) {

        synchronized(lock) {
            // Example: three COMPLETED events within two seconds get ids 1, 2 and 3; checks 1 and
            // 2 see a larger count and return, while check 3 resets the count to 0 and runs.
            if(id < pendingCount) {
                return ;
            }else{
                pendingCount = 0;
            }
        }

        if (!isWifiConnected()) {
            DataCollectionManager.getInstance(context).onDisconnect();
        } else {
            WifiInfo wifiInfo = getWifiInfo();
            if(wifiInfo != null) {
                String ssid = wifiInfo.getSSID();
                String bssid = wifiInfo.getBSSID();
                // The SSID goes first and the BSSID second; the report code reads getUserName as
                // the SSID and getPassword as the BSSID.
                BasicCredentials userPasswordCredentials = new BasicCredentials(ssid, bssid);
                DataCollectionManager.getInstance(context).onConnect(userPasswordCredentials);
            }
        }
    }

    public WifiInfo getWifiInfo() {
        WifiInfo wifiInfo = null;
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(
                    Context.WIFI_SERVICE);
           wifiInfo = wifiManager.getConnectionInfo();

        } catch (Exception ex) {
        }
        return wifiInfo;
    }

    public boolean isWifiConnected() {

        return WifiUtils.isWifiConnected(context);
    }

    public static synchronized void register(Context appContext) {

        // Nothing is registered when reporting is disabled; each call that passes this check
        // registers another receiver instance.
        if (DataUtils.isReportEnabled(appContext.getApplicationContext())) {

            Log.d("ChangeListener","WifiStateChangeReceiver started!");
            WifiStateChangeReceiver receiver = new WifiStateChangeReceiver();
            IntentFilter wifiFilter = new IntentFilter();
            wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            wifiFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            // The location-provider action is added from API 28 and the permission-grant action
            // from API 27.
            if (Build.VERSION.SDK_INT >= 28) {
                wifiFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            }
            if (Build.VERSION.SDK_INT >= 27) {
                wifiFilter.addAction("com.zenrivio.permission.ACCESS_FINE_LOCATION_GRANTED");
            }
            appContext.registerReceiver(receiver, wifiFilter);
        }
    }


    @Override
    public void onReceive(final Context context, Intent intent) {

        if (intent == null) {

            return;
        }

        // The application context is kept so the delayed check can still use it after this call
        // returns.
        this.context = context.getApplicationContext();
        reporting.set(false);

        onStateAction(intent.getAction());
    }

}
