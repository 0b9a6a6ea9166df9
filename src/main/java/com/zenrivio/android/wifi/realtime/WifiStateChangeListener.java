/*
 * Reacts to Wi-Fi, location and scan broadcasts, and starts real-time risk scanning once the
 * supplicant reports a completed connection. onReceive saves the application context, clears
 * retryPending and hands the action to handleBroadcast. A COMPLETED state there increments
 * scanCounter and posts scheduleScanCheck two seconds later; any other state stops the ARP and
 * neighbor spoofing monitors. Only the newest posted check proceeds: if Wi-Fi is down it retries
 * once after four seconds, otherwise runRealTimeScan restarts the enabled monitors, skips repeats
 * for the same access point, and runs a WifiScanTask on the background executor.
 */
package com.zenrivio.android.wifi.realtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.WifiCredentialScorer;
import com.zenrivio.android.wifi.WifiResultCallback;
import com.zenrivio.android.wifi.config.ScanTriggerStore;
import com.zenrivio.android.wifi.config.WifiSettings;
import com.zenrivio.android.wifi.credential.BasicCredentials;
import com.zenrivio.android.wifi.credential.Credentials;
import com.zenrivio.android.wifi.impl.Utils.WifiUtils;
import com.zenrivio.android.wifi.impl.WifiScanTask;
import com.zenrivio.android.wifi.impl.monitor.ArpTableMonitor;
import com.zenrivio.android.wifi.impl.monitor.NeighborSpoofingMonitor;
import com.zenrivio.android.wifi.impl.monitor.RiskListener;
import com.zenrivio.android.wifi.impl.result.RiskCollector;
import com.zenrivio.android.wifi.impl.scanner.KarmaScanner;
import com.zenrivio.android.wifi.impl.scanner.OpenWifiScanner;
import com.zenrivio.android.wifi.impl.scanner.SslStripScanner;
import com.zenrivio.android.wifi.impl.scanner.WifiScanner;
import com.zenrivio.android.wifi.result.WifiRisk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class WifiStateChangeListener extends BroadcastReceiver {
    /**
     * This scorer is handed to every WifiScanTask; the constructor replaces null with a scorer
     * that always returns 1.
     */
    private WifiCredentialScorer listener = null;
    private WifiResultCallback resultCallback = null;
    /**
     * Stays null until the first onReceive, and every other method that touches it depends on that
     * call having happened.
     */
    private Context context = null;
    /**
     * Counts COMPLETED events since the last check that was accepted; it is read and written only
     * under counterLock.
     */
    private int scanCounter = 0;
    private Object counterLock = new Object();

    /**
     * Set when a delayed recheck is posted and cleared by each new broadcast, so each received
     * broadcast leads to at most one retry.
     */
    private AtomicBoolean retryPending = new AtomicBoolean(false);

    /**
     * initDefaultScorer must run after listener is assigned so that a null argument is replaced.
     */
    public WifiStateChangeListener(WifiCredentialScorer listener, WifiResultCallback resultCallback) {
        this.listener = listener;
        initDefaultScorer();
        this.resultCallback = resultCallback;
    }

    /**
     * When three COMPLETED events arrive inside two seconds, they post checks numbered 1, 2 and 3.
     * Checks 1 and 2 find scanCount below scanCounter (3) and return, while check 3 resets the
     * counter to 0 and carries on. Only the last check of a burst does any work.
     */
    private void scheduleScanCheck(int scanCount)
    {
        synchronized (counterLock)
        {
            if (scanCount >= scanCounter)
            {
                scanCounter = 0;
            }
            else
            {
                return;
            }
        }

        if (!isWifiConnected()) {
            ArpTableMonitor.getInstance(context).stop();
            NeighborSpoofingMonitor.getInstance(context).stop();
            //Check the connection once more after a delay
            if (!retryPending.getAndSet(true)) {
                Log2.debug("ChangeListener", "Try to check wifi info again later!");
                Handler mainHandler = TaskExecutor.getHandler();
                Runnable runnableCode = new Runnable() {
                    @Override
                    public void run() {
                        handleBroadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                    }
                };
                // The retry goes back into handleBroadcast rather than onReceive, so retryPending
                // stays set and a second failed check only logs.
                mainHandler.postDelayed(runnableCode, 4000);
            }
            else
            {
                Log2.debug("ChangeListener", "New event double checked!");
            }
        }
        else
        {
            // An empty BSSID, or either of the two fixed addresses below, is treated as having no
            // usable access point, and no scan runs.
            String bssid = getWifiInfo().getBSSID();
            if (TextUtils.isEmpty(bssid) || "00:00:00:00:00:00".equalsIgnoreCase(bssid)
                    || "FF:FF:FF:FF:FF:FF".equalsIgnoreCase(bssid))
            {
                return;
            }
            //Don't process wifi dis-connection result
            runRealTimeScan();
        }

    }

    private void handleBroadcast(final String action)
    {
        // Because || short-circuits, isScanBroadcast runs only when none of the earlier actions
        // match, so scanResultReceived is left unchanged by those actions.
        if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)
                || WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)
                || LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)
                || "com.zenrivio.permission.ACCESS_FINE_LOCATION_GRANTED".equals(action)
                || isScanBroadcast(action))
        {
            WifiInfo info = getWifiInfo();

            // A null WifiInfo leaves everything as it is, including the monitors.
            if (info != null) {
                SupplicantState state = info.getSupplicantState();
                if (Log2.isLoggable("ChangeListener", Log.DEBUG))
                {
                    Log2.debug("ChangeListener", "state is " + state);
                    Log2.debug("ChangeListener", "state is " + WifiInfo.getDetailedStateOf(state));
                }

                if (state == SupplicantState.COMPLETED) {
                    synchronized (counterLock) {
                        // The increment and capture happen under the lock, so each posted runnable
                        // carries its own position in the burst for scheduleScanCheck to compare.
                        final int scanCount = ++scanCounter;
                        Handler mainHandler = TaskExecutor.getHandler();
                        Runnable runnableCode = new Runnable() {
                            @Override
                            public void run() {
                                scheduleScanCheck(scanCount);
                            }
                        };
                        mainHandler.postDelayed(runnableCode, 2000);
                    }
                }
                else
                {
                    // Any state other than COMPLETED stops both monitors right away, without
                    // waiting for a delayed check.
                    ArpTableMonitor.getInstance(context).stop();
                    NeighborSpoofingMonitor.getInstance(context).stop();
                }
            }
        }
    }

    /**
     * Records whether the most recent scan-result action counted; runRealTimeScan reads it to
     * bypass the duplicate-access-point skip.
     */
    private boolean scanResultReceived = false;

    private boolean isScanBroadcast(final String action)
    {
        boolean result = false;
        // Below API level 28 this always yields false, and from 28 on it yields true only for
        // scan-results actions where ScanTriggerStore.consumeScanTriggered returns true.
        if (Build.VERSION.SDK_INT >= 28)
        {
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action))
            {
                if (ScanTriggerStore.getInstance(context).consumeScanTriggered())
                {
                    result = true;
                }
            }
        }
        if (Log2.isLoggable("ChangeListener", Log.DEBUG)) {
            Log2.debug("ChangeListener", "Scan broadcast triggered " + result);
        }
        scanResultReceived = result;
        return result;
    }

    private void initDefaultScorer() {
        if (listener == null) {
            listener = new WifiCredentialScorer() {
                @Override
                public int score(Credentials credentials) {
                    return 1;
                }
            };
        }
    }

    /**
     * lastAccessPoint and lastScanTime are duplicate-suppression state guarded by scanLock.
     */
    private BasicCredentials lastAccessPoint = null;
    private Object scanLock = new Object();
    private long lastScanTime = 0;

    private void runRealTimeScan() {
        if (Log2.isLoggable("ChangeListener", Log.DEBUG)) {
            Log2.debug("ChangeListener", "This is " + this + " doRealTimeScan()");
        }

        WifiManager mW = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        //Restart the arp monitor and report its risks through the result callback
        if (ArpTableMonitor.getInstance(context).isRealTimeEnabled() && WifiSettings.getInstance(context).isArpEnabled()) {
            ArpTableMonitor.getInstance(context).delayStart();
            ArpTableMonitor.getInstance(context).setListener(new RiskListener() {
                @Override
                public void onRiskDetected(Credentials source, WifiRisk risk) {
                    if (resultCallback != null) {
                        RiskCollector collector = new RiskCollector(source);
                        collector.addRisk(risk);
                        resultCallback.onResult(collector);
                    }
                }
            });
        }
        //Restart the neighbor spoofing monitor and report its risks through the result callback
        if (NeighborSpoofingMonitor.getInstance(context).isRealTimeEnabled() && WifiSettings.getInstance(context).isNeighborSpoofingEnabled()) {
            NeighborSpoofingMonitor.getInstance(context).delayStart();
            NeighborSpoofingMonitor.getInstance(context).setListener(new RiskListener() {
                @Override
                public void onRiskDetected(Credentials source, WifiRisk risk) {
                    if (resultCallback != null) {
                        RiskCollector collector = new RiskCollector(source);
                        collector.addRisk(risk);
                        resultCallback.onResult(collector);
                    }
                }
            });
        }

        // SSID and BSSID are read from two separate getConnectionInfo calls; comparison with
        // lastAccessPoint relies on BasicCredentials.equals.
        BasicCredentials curWap = new BasicCredentials(mW.getConnectionInfo().getSSID(), mW.getConnectionInfo().getBSSID());
        synchronized (scanLock)
        {
            long now = System.currentTimeMillis();
            // Suppose a scan ran at t=0. The same access point is skipped at t=4000 unless
            // scanResultReceived is set, and accepted again at t=6000 because 0+6000 <= 6000. A
            // different access point is always accepted.
            if (!curWap.equals(lastAccessPoint) || (lastScanTime + 6000) <= now || scanResultReceived)
            {
                //Process this connect since Access point has changed
                lastAccessPoint = curWap;
            }
            else
            {
                //Skip this connection since same access point to avoid un-necessary duplicate
                Log2.debug("ChangeListener", "Duplicated access point");
                return;
            }
            // Only accepted scans update the time, because the skip path returns before this line.
            lastScanTime = System.currentTimeMillis();
        }
        Collection<Credentials> wapList = new LinkedList<>();
        wapList.add(curWap);

        ArrayList<WifiScanner> scanners = new ArrayList<>();
        // OpenWifiScanner is always included; the SSL strip and Karma scanners depend on the
        // settings.
        scanners.add(new OpenWifiScanner(context));
        if (WifiSettings.getInstance(context).isSslStripEnabled()) {
            scanners.add(new SslStripScanner(context));
        }

        if (WifiSettings.getInstance(context).isKarmaEnabled()) {
            scanners.add(new KarmaScanner(context));
        }

        WifiScanTask task = new WifiScanTask(context, scanners, wapList, listener, resultCallback);
        Executor executor = TaskExecutor.getBackgroundExecutor();
        // The scan runs on the background executor, so the handler thread that called this does
        // not wait for it.
        executor.execute(task);
    }


    public WifiInfo getWifiInfo() {
        WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }

    public boolean isWifiConnected() {
        return WifiUtils.isWifiConnected(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // The application context is stored before anything else because every later step
            // reads context, including runnables that run after this receiver returns.
            this.context = context.getApplicationContext();
            Log2.debug("ChangeListener", intent.getAction());
            // Clearing the flag here lets a fresh broadcast schedule a new retry even if an
            // earlier one is still pending.
            retryPending.set(false);
            handleBroadcast(intent.getAction());
        }
    }
}
