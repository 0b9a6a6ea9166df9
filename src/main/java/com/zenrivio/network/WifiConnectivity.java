/*
 * Keeps Wi-Fi available for as long as an instance lives: the constructor takes a Wi-Fi lock and
 * registers a receiver for Wi-Fi state broadcasts, and close2 releases both. enable2 switches
 * Wi-Fi on only when it is off and records that close2 must switch it back off. scan starts a scan
 * whose results broadcast clears the in-progress flag through onScanFinished. State broadcasts
 * keep enablingTimestamp and the shutdown flag current, and most methods synchronize on the
 * instance so these fields stay consistent between the receivers and callers.
 */
package com.zenrivio.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

import java.util.List;

final class WifiConnectivity {

	private final Context context;
	private final WifiManager.WifiLock wifiLock;

	private final BroadcastReceiver stateReceiver;
	/**
	 * Last observed enabled state, so a state broadcast updates enablingTimestamp only on an
	 * off-to-on change and not on every repeated broadcast.
	 */
	private boolean wifiOn;
	/**
	 * Elapsed-realtime milliseconds of the latest switch-on seen or made, starting at construction
	 * time.
	 */
	private long enablingTimestamp;
	/**
	 * True only after enable2 itself turned Wi-Fi on; it is cleared once Wi-Fi is seen off, so
	 * close2 switches off only what this instance switched on.
	 */
	private boolean needShutdown;
	private boolean scanInProgress;

	@SuppressWarnings("deprecation")
	public WifiConnectivity(Context context) {
		this.context = context.getApplicationContext();
		this.enablingTimestamp = SystemClock.elapsedRealtime();
		WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			// Keep the Wi-Fi radio awake until close2() is called.
			wifiLock = wifiManager.createWifiLock("WifiConnectivity");
			wifiLock.acquire();

			stateReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					onWifiStateChanged2();
				}
			};

			this.context.registerReceiver(stateReceiver, new IntentFilter(
					"android.net.wifi.STATE_CHANGE"));
			this.wifiOn = isWifiEnabled(wifiManager);
		} else {
			wifiLock = null;
			stateReceiver = null;
		}
	}

	private static boolean isWifiEnabled(WifiManager wifiManager) {
		int state = wifiManager.getWifiState();
		return (3 == state) || (2 == state);
	}

	public synchronized void close2() {
		if (wifiLock != null) {
			wifiLock.release();
		}

		if (stateReceiver != null) {
			context.unregisterReceiver(stateReceiver);
		}
		if (needShutdown) {
			WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (manager != null) {
				manager.setWifiEnabled(false);
			}
		}
		if (Log2.isLoggable(WifiConnectivity.class.getSimpleName(), Log.DEBUG)) {
			Log2.debug(WifiConnectivity.class.getSimpleName(), "close() {"
					+ " mNeedShutdown = " + needShutdown + " }");
		}
	}

	protected synchronized void onScanFinished(BroadcastReceiver receiver) {
		// Unregister failures are only logged, so the flag below is still cleared and waiters are
		// still woken.
		try {
			context.unregisterReceiver(receiver);
		} catch (Exception e) {
			Log2.warn(WifiConnectivity.class.getSimpleName(), "onWifiScanFinished()", e);
		}
		scanInProgress = false;
		notifyAll();
	}

	public synchronized void enable2() {
		// A non-zero airplane-mode setting skips the switch-on entirely and leaves needShutdown
		// untouched.
		if (0 != Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0)) {
			Log2.debug(WifiConnectivity.class.getSimpleName(), "In airplane mode");
		} else {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// Short-circuit order means setWifiEnabled runs only when Wi-Fi is off, and
			// needShutdown is set only if that call reports success.
			if (wifiManager != null
					&& !isWifiEnabled(wifiManager)
					&& wifiManager.setWifiEnabled(true)) {
				enablingTimestamp = SystemClock.elapsedRealtime();
				needShutdown = true;
			}
			if (Log2.isLoggable(WifiConnectivity.class.getSimpleName(), Log.DEBUG)) {
				Log2.debug(WifiConnectivity.class.getSimpleName(), "enable() {" + " mNeedShutdown = " + needShutdown
						+ ", mEnablingTimestamp = " + enablingTimestamp + " }");
			}
		}
	}

	public synchronized void scan() {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// No scan starts if Wi-Fi is off, already connected or a scan is pending, so this method
		// has at most one results receiver registered at a time.
		if (wifiManager != null
				&& isWifiEnabled(wifiManager)
				&& !isConnectedToWifi()
				&& !scanInProgress) {
			BroadcastReceiver receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					onScanFinished(this);
				}
			};
			// The receiver is registered before startScan so the results broadcast cannot arrive
			// unobserved; if startScan fails, the receiver is removed and scanInProgress stays
			// false.
			context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			scanInProgress = wifiManager.startScan();
			if (!scanInProgress) {
				context.unregisterReceiver(receiver);
			}
		}
	}

	public boolean isWifiActive() {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return (wifiManager != null) && isWifiEnabled(wifiManager);
	}

	public synchronized boolean isConnectedToWifi() {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		return (info != null) && info.isConnected()
				&& (ConnectivityManager.TYPE_WIFI == info.getType());
	}

	public synchronized boolean isScanning() {
		return scanInProgress;
	}

	public boolean hasKnownNetworkInRange() {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null)
			return false;
		List<ScanResult> range = null;
		try {
			range = wifiManager.getScanResults();
			if ((range == null) || range.isEmpty()) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		List<WifiConfiguration> known = wifiManager.getConfiguredNetworks();
		if (known != null) {
			for (WifiConfiguration c : known) {
				// Disabled configurations are skipped; the first enabled one whose SSID appears in
				// the scan results returns true.
				if (WifiConfiguration.Status.DISABLED != c.status) {
					String ssid = c.SSID;
					// Configured SSIDs may be wrapped in double quotes while scan results are not,
					// so "\"Home\"" becomes "Home" before comparison.
					if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
						ssid = ssid.substring(1, ssid.length() - 1);
					}
					boolean availible = false;
					for (ScanResult sr : range) {
						if (ssid.equals(sr.SSID)) {
							availible = true;
							break;
						}
					}
					if (availible) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public synchronized long getEnablingTimestamp() {
		return enablingTimestamp;
	}

	protected synchronized void onWifiStateChanged2() {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			if (!isWifiEnabled(wifiManager)) {
				needShutdown = false;
				wifiOn = false;
				Log2.debug(WifiConnectivity.class.getSimpleName(), "onWifiStateChanged(off)");
			} else if (!wifiOn) {
				enablingTimestamp = SystemClock.elapsedRealtime();
				wifiOn = true;
				Log2.debug(WifiConnectivity.class.getSimpleName(), "onWifiStateChanged(on)");
			}
		}
	}

}
