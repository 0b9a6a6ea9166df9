/*
 * Startup component for Wi-Fi protection. initialize starts a connection monitor, registers for
 * license changes and listens to the wifi.settings storage, then applies the current state. A
 * license change, a reset, or a change of the WiFiprotection setting all go through
 * onLicenseChanged. That method starts WiFiRiskManager monitoring only when the wp component is
 * enabled and the user has switched protection on.
 */
package com.zenrivio.wifi;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.component.Component;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.wifi.storage.ProtectionConfig;
import com.zenrivio.wifi.ui.WifiConnectionMonitor;
import com.zenrivio.wifi.util.WifiUtils2;
import com.zenrivio.wsstorage.StateManager;

/**
 * WiFiSecurityComponent
 */
public class WiFiSecurityComponent implements Component, EditableStorage.ChangeListener, LicenseObserver {
	private final Context context;
	/**
	 * Assigned in initialize and null until then.
	 */
	private EditableStorage settingsStorage;
	public WiFiSecurityComponent(Context context, AttributeSet attrs) {
		Log2.debug("WiFiSecurityComponent", "WiFiSecurityComponent constructor");
		this.context = context.getApplicationContext();
	}

	/*
	 * @see com.zenrivio.android.settings.EditableStorage.ChangeListener#onStorageChanged(com.zenrivio.android.settings.EditableStorage, java.lang.String)
	 */
	@Override
	public void onStorageChanged(EditableStorage storage, String name) {
		if( Log2.isLoggable("WiFiSecurityComponent", Log.DEBUG) ) {
			Log2.debug("WiFiSecurityComponent", String.format("onStorageChanged storage: %s, key: %s", storage.getName(), name));
		}

		// Changes to any other key in the storage are ignored.
		if( "WiFiprotection".equals(name))
			onLicenseChanged();
	}

	/*
	 * @see com.zenrivio.android.component.Component#getName()
	 */
	@Override
	public String getName() {
		return "wifi-security";
	}

	/*
	 * @see com.zenrivio.android.component.Component#initialize()
	 */
	@Override
	public void initialize() {
		Log2.debug("WiFiSecurityComponent", "initialize");

		WifiConnectionMonitor monitor = new WifiConnectionMonitor(context);
		monitor.start();

		ComponentRegistrar registrar = new ComponentRegistrar(context);
		registrar.register(this);

		StorageManagerDelegate delegate = new StorageManagerDelegate(context);
		this.settingsStorage = (EditableStorage) delegate.getStorage("wifi.settings");
		this.settingsStorage.addListener(this);

		// Update the protection state
		onLicenseChanged();
	}

	/*
	 * @see com.zenrivio.license.LicenseObserver#onLicenseChanged()
	 */
	@Override
	public void onLicenseChanged() {
		// Repeated calls leave monitoring set up once, because startMonitoring only acts on its
		// first call. The share threshold, which defaults to 1, is applied only while the active
		// network is Wi-Fi. Any exception is logged at debug level and dropped, so it does not
		// reach the caller.
		try {
			if( isWifiProtectionEnabled()) {
				WiFiRiskManager manager = WiFiRiskManager.getInstance(context);
				manager.startMonitoring();
				if(WifiUtils2.isWifiNetworkConnected(context)){
					ShareManager.getInstance(context).setThreshold("wifi_share", ProtectionConfig.getInt(context, "wifi_share_threshold", 1));
				}
			}
		}
		catch(Exception e) {
			Log2.debug("WiFiSecurityComponent", "failed", e);
		}
	}

	/*
	 * @see com.zenrivio.android.component.Component#onLowMemory()
	 */
	@Override
	public void onLowMemory() {
		// Nothing to do
	}

	/*
	 * @see com.zenrivio.android.component.Component#reset()
	 */
	@Override
	public void reset() {
		onLicenseChanged();
	}

	private boolean isWifiProtectionEnabled() {

		// Both the wp registrar switch and the user's own selection must be on. The user setting
		// is read only when the registrar allows it.
		boolean isWifiProtectionEnabled = true;
		ComponentRegistrar registrar = new ComponentRegistrar(context);
		if( !registrar.isEnabled("wp")) {
			isWifiProtectionEnabled = false;
		}

		if(isWifiProtectionEnabled ) {
			isWifiProtectionEnabled = StateManager.getInstance(context).isUserSelectedWifiProtectionOn();
		}
		return isWifiProtectionEnabled ;
	}

}
