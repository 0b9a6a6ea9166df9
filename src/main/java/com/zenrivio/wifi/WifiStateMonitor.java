/*
 * Broadcast receiver that turns Wi-Fi state, location-provider and custom permission-granted
 * broadcasts into connect and disconnect callbacks for its listeners. onReceive drops events when
 * location permission is missing (API 26+) or when location is off on a provider change (API 28+).
 * Otherwise it reads the Wi-Fi NetworkInfo and WifiInfo and hands them to updateState, which
 * tracks the last known state.
 */
package com.zenrivio.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.zenrivio.android.collect.ListItemStore;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.credential.BasicCredentials;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.wifi.util.WifiUtils2;

public class WifiStateMonitor extends BroadcastReceiver {
	public interface WifiStateListener {
		void onDisconnected();

		void onConnect(BasicCredentials wifiInfo);
	}

	private enum WifiState {
		None, Connected, Disconnected
	}

	/**
	 * Starts as None, so the first event with missing info still produces a disconnect callback.
	 */
	private WifiState state = WifiState.None;

	private final ListItemStore<WifiStateListener> listeners = new ListItemStore<>(1);

	/*
	 * (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if( intent != null ) {
			if( Log2.isLoggable("WifiStateMonitor", Log.DEBUG) ) {
				Log2.debug("WifiStateMonitor", String.format("intent = %s", intent.getAction()));
			}

			// Both coarse and fine location must be granted; otherwise the event is dropped and no
			// callback fires.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					&& !PermissionUtil.hasAllRuntimePermissions(context, new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"})){
				//return when location permissions are not granted
				return;
			}

			// Only a PROVIDERS_CHANGED broadcast is dropped when location is off; a Wi-Fi
			// STATE_CHANGE still goes through.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
					&& !WifiUtils2.isLocationEnabled(context)
					&& "android.location.PROVIDERS_CHANGED".equals(intent.getAction())){
				//return when location services are off
				return;
			}

			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			final WifiInfo connectedWifi = getWifiInfo(context);

			if( Log2.isLoggable("WifiStateMonitor", Log.DEBUG) ) {
				Log2.debug("WifiStateMonitor", String.format("wifiInfo = %s", connectedWifi));
				Log2.debug("WifiStateMonitor", String.format("netInfo = %s", netInfo));
			}

			updateState(context, intent.getAction(), netInfo, connectedWifi);
		}
	}

	public WifiInfo getWifiInfo(final Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if(wifiManager != null){
			return wifiManager.getConnectionInfo();
		}
		return null;
	}

	private void updateState(Context context, String action, NetworkInfo netInfo, WifiInfo connectedWifi) {
		if("android.net.wifi.STATE_CHANGE".equals(action)
				|| "android.location.PROVIDERS_CHANGED".equals(action)
				|| "com.zenrivio.permission.ACCESS_FINE_LOCATION_GRANTED".equals(action) ) {
			// Missing info counts as disconnected. The callback fires only on a transition into
			// Disconnected, so repeated broadcasts don't repeat it.
			if( connectedWifi == null || netInfo == null ) {
				if( this.state != WifiState.Disconnected ) {
					this.state = WifiState.Disconnected;
					notifyDisconnected();
				}
			} else {
				// Check the network status
				this.state = isWifiConnected(context) ? WifiState.Connected : WifiState.Disconnected;
				Log2.debug("WifiStateMonitor", "Wifi state is " + state);

				// SSID and BSSID are passed on as the system reports them, so the SSID may still
				// carry surrounding quotes.
				String ssid = connectedWifi.getSSID();
				String bssid = connectedWifi.getBSSID();

				// Unlike the branch above, this branch notifies on every matching broadcast, so
				// listeners can get onConnect repeatedly for the same network, or onDisconnected
				// again.
				if( this.state == WifiState.Connected ) {
					notifyConnected(new BasicCredentials(ssid, bssid));
				} else if( this.state == WifiState.Disconnected ) {
					notifyDisconnected();
				}
			}
		}
	}

	private void notifyDisconnected() {
		for( final WifiStateListener listener : this.listeners.getItems() ) {
			listener.onDisconnected();
		}
	}

	private void notifyConnected(final BasicCredentials wifiState) {
		for( final WifiStateListener listener : this.listeners.getItems() ) {
			listener.onConnect(wifiState);
		}
	}

	/**
	 * Connected means that Wi-Fi is enabled and the connection info has a network id other than
	 * -1, which the platform uses for no associated network.
	 */
	private boolean isWifiConnected(Context context) {
		boolean isConnected = false;
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if( manager.isWifiEnabled()) {
			WifiInfo wifiInfo = manager.getConnectionInfo();
			if( wifiInfo.getNetworkId() != -1 ) {
				isConnected = true;
			}
		}
		return isConnected;
	}

	/**
	 * Add a new listener
	 * @param listener  Listener instance
	 */
	public void addListener(final WifiStateListener listener) {
		if( listener != null ) {
			this.listeners.add(listener);
		}
	}
}
