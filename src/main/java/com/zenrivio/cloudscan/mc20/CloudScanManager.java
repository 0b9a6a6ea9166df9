/*
 * Process-wide singleton holding two independent enable flags, one set by the user and one by the
 * system. The scanner and the network observer run while either flag is set. Setting the first
 * flag starts the scanner and registers the observer, and clearing the last one stops both. It
 * also hands out the shared stores, the settings and the callback manager, and it refreshes the
 * settings time offset once when it is created.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;

import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.android.network.NetworkManagerDelegate;

public class CloudScanManager {
    /**
     * Volatile together with double-checked locking, so no thread sees an instance before init has
     * finished. The reference is assigned only after init.
     */
    private static volatile CloudScanManager instance;
    
    private Context context;
    private boolean enabledByUser = false;
    private boolean enabledBySystem = false;

    private NetworkObserver observer;
    private final ScanCallbackManager callbackManager = new ScanCallbackManager();
    
    private CloudScanManager() {
    }

    public static CloudScanManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CloudScanManager.class) {
                if (instance == null) {
                    CloudScanManager manager = new CloudScanManager();
                    manager.init(context);
                    instance = manager;
                }
            }
        }
        return instance;
    }
    
    private void init(Context context) {
        this.context = context.getApplicationContext();
        CloudSettingsImpl settings = SettingsProvider.getSettings(this.context);
        settings.updateTimeOffset();
    }

    /**
     * The scanner's start does nothing if it is already running. The observer check keeps a second
     * call from registering another observer.
     */
    private void registerObserver() {
        // For scanner
        ((CloudScannerImpl) CloudScannerProvider.getScanner(context)).start();
        // For network observer
        if (observer == null) {
            observer = new NetworkObserver(context);
            NetworkManagerDelegate delegate = new NetworkManagerDelegate(context);
            delegate.registerObserver(NetworkManager.Constraint.Any, observer);
        }
    }
    
    /**
     * The observer is unregistered and dropped, so a later registerObserver creates a fresh one.
     */
    private void unregisterObserver() {
        // For scanner
        ((CloudScannerImpl) CloudScannerProvider.getScanner(context)).stop();
        // For network observer
        NetworkManager delegate = new NetworkManagerDelegate(context);
        if (observer != null) {
            delegate.unregisterObserver(observer);
            observer = null;
        }
    }

    /**
     * Registers only if the system flag is clear, that is when this call turns scanning on. With
     * the system flag already set, the observer is already running.
     */
    public synchronized void enableByUser() {
        enabledByUser = true;
        if (!enabledBySystem) {
            registerObserver();
        }
    }

    /**
     * If the system flag is still set, scanning keeps running and nothing is unregistered.
     */
    public synchronized void disableByUser() {
        enabledByUser = false;
        if (!enabledBySystem) {
            unregisterObserver();
        }
    }
    
    public synchronized boolean isEnabledByUser() {
        return enabledByUser;
    }

    public synchronized void enableBySystem() {
        enabledBySystem = true;
        if (!enabledByUser) {
            registerObserver();
        }
    }

    /**
     * Mirrors disableByUser: the scanner and observer stop only when the user flag is also clear.
     */
    public synchronized void disableBySystem() {
        enabledBySystem = false;
        if (!enabledByUser) {
            unregisterObserver();
        }
    }
    
    public synchronized boolean isEnabledBySystem() {
        return enabledBySystem;
    }
    
    public synchronized boolean isEnabled() {
        return enabledBySystem || enabledByUser;
    }
    
    public CloudScanner getScanner() {
        return CloudScannerProvider.getScanner(context);
    }
    
    public ScanCallbackManager getCallbackManager() {
        return callbackManager;
    }

    public ScanResultStore getScanResultStore() {
        return ScanResultStore.getInstance(context);
    }
    
    public ActionReportManager getClientInfoStore() {
        return ActionReportManager.getInstance(context);
    }
    
    public CloudSettingsImpl getPreferences() {
        return SettingsProvider.getSettings(context);
    }
    
    /**
     * 用于存放一对字符串的数据结构
    */
    public static class StringPair {
       public String first;
       public String second;
    }
}
