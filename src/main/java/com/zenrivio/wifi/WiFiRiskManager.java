/*
 * Process-wide singleton that turns Wi-Fi connection events and security-scan results into one
 * current risk and relays them to registered listeners. startMonitoring does a one-time setup: it
 * creates the security scan, starts it only if the stored WiFiprotection flag is on, and registers
 * a WifiStateMonitor receiver with this manager as its listener. Connection events update the
 * recorded network, scan results pass through updateRisk, and listeners receive onConnect,
 * onRiskChanged and onConnectionLost. startScanning and stopScanning toggle the scan after setup
 * without touching the receiver.
 */
package com.zenrivio.wifi;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.zenrivio.android.collect.ListItemStore;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.WifiScanner;
import com.zenrivio.android.wifi.credential.BasicCredentials;
import com.zenrivio.android.wifi.credential.Credentials;
import com.zenrivio.android.wifi.impl.WifiSecurityScan;
import com.zenrivio.android.wifi.impl.result.WifiAuthType;
import com.zenrivio.android.wifi.result.WifiResult;
import com.zenrivio.android.wifi.result.WifiRisk;
import com.zenrivio.wifi.storage.WiFiStorageAgent;

import java.util.concurrent.atomic.AtomicBoolean;

public class WiFiRiskManager
            implements WifiScanner, WifiStateMonitor.WifiStateListener{
    /**
     * Created lazily by getInstance and then reused; it keeps the application context rather than
     * the caller's context.
     */
    private static WiFiRiskManager instance;
    private Context context;
    private static final String logTag = WiFiRiskManager.class.getSimpleName();
    private WifiSecurityScan protectionImpl;
    private final ListItemStore<WiFiRiskListener> listeners = new ListItemStore<>(1);
    /**
     * Guards startMonitoring so that the scan and the receiver are set up at most once per
     * instance.
     */
    private AtomicBoolean started = new AtomicBoolean(false);
    private BasicCredentials connectedWifi = null;
    /**
     * Highest risk seen on the current network. Null means that no risk was found, that it was
     * cleared by an empty result, or that a disconnect reset it.
     */
    private volatile WifiRisk risk;

    WifiStateMonitor stateMonitor = null;

    private WiFiRiskManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the context from the
     * first call is the one kept.
     */
    public static synchronized WiFiRiskManager getInstance(final Context context) {
        if (instance == null) {
            instance = new WiFiRiskManager(context);
        }
        return instance;
    }

    /**
     * Keeps the higher of the new risk and the stored one: if the new risk's level value is below
     * the stored one, the stored risk wins. Example: stored value 3 and new value 1, so
     * credentials becomes the stored object, the reference check finds no change, and no listener
     * is called. A null new risk clears the stored one. Listeners are notified only when the
     * stored reference actually changes.
     */
    private void updateRisk(Credentials scanResult, WifiRisk credentials, Object object) {
        WifiRisk oldMaxRisk = this.risk;
        if (credentials != null && oldMaxRisk != null){
            if (credentials.getRiskLevel().getValue() < oldMaxRisk.getRiskLevel().getValue()) {
                credentials = oldMaxRisk;
            }
        }
        if( this.risk != credentials) {
            this.risk = credentials;

            for( final WiFiRiskListener listener : this.listeners.getItems() ) {
                listener.onRiskChanged(scanResult, this.risk, object);
            }
        }
    }

    @Override
    public void start() {

    }

    @Override
    public void onConnect(final BasicCredentials credentials) {
        // The network is recorded before listeners are notified, so a listener calling
        // getConnectedWifi sees the new value.
        this.connectedWifi = credentials;
        for( final WiFiRiskListener listener : this.listeners.getItems() ) {
            listener.onConnect(credentials);
        }
    }

    @Override
    public void onRiskFound(final WifiResult result) {
        if(Log2.isLoggable(logTag, Log.DEBUG) ) {
            Log2.debug(logTag, String.format("onRiskFound event %s, %s", result.getScanResult(), result.getRisks()));
        }

        // Only the first risk in the result counts. A null or empty list clears the stored risk.
        // Listeners get a WEP network's auth type with its risk.
        if (result.getRisks() != null && result.getRisks().size() > 0) {
            WifiRisk first = result.getRisks().get(0);
            updateRisk(result.getScanResult(), first, first.getRiskType() == WifiRisk.RiskType.WepWifi ? WifiAuthType.WEP : null);
        } else {
            updateRisk(result.getScanResult(), null, null);
        }
    }

    /**
     * Add a new listener
     * @param listener  Listener instance
     */
    public void addListener(final WiFiRiskListener listener) {
        if( listener != null ) {
            this.listeners.add(listener);
        }
    }

    @Override
    public void stop() {

    }


    /**
     * Remove an existing listener
     * @param listener  Listener instance
     */
    public void removeListener(final WiFiRiskListener listener) {
        if( listener != null ) {
            this.listeners.remove(listener);
        }
    }

    public BasicCredentials getConnectedWifi() {
        return this.connectedWifi;
    }

    public WifiRisk getRisk(){
        return this.risk;
    }

    /**
     * Returns Low when no risk is stored, so callers never get null here.
     */
    public WifiRisk.RiskLevel getRiskLevel(){
        WifiRisk.RiskLevel riskLevel = WifiRisk.RiskLevel.Low;
        if(risk != null){
            riskLevel = risk.getRiskLevel();
        }
        return riskLevel;
    }

    public void startMonitoring(){

        // getAndSet returns the previous value, so only the first call enters this block. Later
        // calls do nothing, even if the protection flag has changed since.
        if( this.started.getAndSet(true) == false) {
            // Setup the listener
            protectionImpl = new WifiSecurityScan(context);
            if(WiFiStorageAgent.getSharedStorage(context).getBoolean("WiFiprotection", false)) {
                protectionImpl.start(null, this);
            } else {
                protectionImpl.stop();
            }

            // Setup the events to receive Wi-Fi status updates
            stateMonitor = new WifiStateMonitor();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.wifi.STATE_CHANGE");

            // PROVIDERS_CHANGED is only listened for from API 28 (P), which matches the
            // location-off check in WifiStateMonitor.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                filter.addAction("android.location.PROVIDERS_CHANGED");
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                // get notified when ACCESS_FINE_LOCATION is granted at runtime
                filter.addAction("com.zenrivio.permission.ACCESS_FINE_LOCATION_GRANTED");
            }

            this.context.registerReceiver(stateMonitor, filter);
            stateMonitor.addListener(this);
        }
    }

    /**
     * When the wifi state monitor already registered and startMonitoring was already called, it will return
     * without starting the scan. So we need to use this separate method here.
     */
    public void startScanning(){
        // Does nothing until startMonitoring has created the scan.
        if (protectionImpl != null){
            protectionImpl.start(null, WiFiRiskManager.this);
        }
    }

    /**
     * Only disable the scanning logic.
     */
    public void stopScanning(){
        if (protectionImpl != null){
            protectionImpl.stop();
        }
    }

    @Override
    public void onDisconnected() {
        if(Log2.isLoggable(logTag, Log.DEBUG) ) {
            Log2.debug(logTag, "onDisconnect event");
        }
        // The risk is cleared without an onRiskChanged callback. Listeners hear of the disconnect
        // only through onConnectionLost, and only when a connection had been recorded.
        this.risk = null;

        if (this.connectedWifi != null) {
            this.connectedWifi = null;
            for( final WiFiRiskListener listener : this.listeners.getItems() ) {
                listener.onConnectionLost();
            }
        }
    }


    /**
     * onRiskChanged passes WifiAuthType.WEP as its object for a WEP risk and null otherwise. Its
     * risk argument is null when the risk was cleared.
     */
    public interface WiFiRiskListener {
        void onConnectionLost();
        void onRiskChanged(Credentials scanResult, WifiRisk riskCount, Object object);

        void onConnect(BasicCredentials credentials);
    }
}
