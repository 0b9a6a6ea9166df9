/*
 * Builds a DeviceDataModel synchronously from app settings, Build constants and a hashed Wi-Fi MAC
 * address; collect fills the model and getReport returns it, so getReport yields null until
 * collect has run.
 */
package com.zenrivio.android.wifi.report.collectors;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.report.model.DeviceDataModel;
import com.zenrivio.android.wifi.report.utils.DataUtils;
import com.zenrivio.android.wifi.config.WifiSettings;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * Collect device information. Note that all collection tasks should be
 * performed synchronously.
 */
public class DeviceInfoCollector implements Collector {

	private Context appContext;
	private DeviceDataModel report;
	
	public DeviceInfoCollector(Context context) {
		appContext = context.getApplicationContext();
	}

	/**
	 * Scans network interfaces for one named wlan0 that has a hardware address and formats that
	 * address as colon-separated uppercase hex: bytes 0A 1B 2C become "0A:1B:2C:" and then
	 * "0A:1B:2C" once the trailing colon is dropped. If no interface qualifies, or any exception
	 * occurs, the fixed fallback string is returned.
	 */
	private String getWlanMacAddress() {
	    try {
	        List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface nif : all) {
	        	if (nif.getName().equalsIgnoreCase("wlan0")) {
		            byte[] macBytes = nif.getHardwareAddress();
		            if (macBytes == null) {
		                continue;
		            }

		            StringBuilder res1 = new StringBuilder();
		            for (byte b : macBytes) {
		                res1.append(String.format("%02X:",b));            
		            }

		            if (res1.length() > 0) {
		                res1.deleteCharAt(res1.length() - 1);
		            }
		            return res1.toString();
	            }
	        }

	    } catch (Exception ex) {
	    }
	    return "02:00:00:00:00:00";
	}
	
	public int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}
	
	private WifiManager getWifiManager() {
		WifiManager wifiManager = null;
		try {
			 // Any failure while fetching the service is logged and becomes a null result, which
			 // getWifiInfo checks before use.
			 wifiManager = ((WifiManager) appContext.getSystemService(Context.WIFI_SERVICE));
		} catch (Exception ex) {
			Log2.debug("DeviceInfoCollector","",ex);
		}
		return wifiManager;
	}
	
	public WifiInfo getWifiInfo() {
		WifiInfo wi = null;
		WifiManager wm = getWifiManager();
		if (wm != null) {
			wi = wm.getConnectionInfo();
		}
		return wi;
	}
	/**
	 * Collect device information.
	 */
	@Override
	public void collect() {
		DeviceDataModel.Builder builder = new DeviceDataModel.Builder();
		builder.setAffId(WifiSettings.getInstance(appContext).getAffId())
				.setDeviceId(WifiSettings.getInstance(appContext).getDeviceId(appContext))
				.setPackageId(WifiSettings.getInstance(appContext).getPackageId());

		// From API level 23 the MAC is read from the network interface; below that it comes from
		// WifiInfo, and when no WifiInfo is available no MAC hash is set.
		if (getSdkVersion() >= 23) {
			builder.setMacHash(DataUtils.hashPrefix(getWlanMacAddress(),8+3));
		} else {
			WifiInfo wi = getWifiInfo();
			if (wi != null) {
				builder.setMacHash(DataUtils.hashPrefix(wi.getMacAddress(), 8 + 3));
			}
		}

		builder.setManufacturer(Build.MANUFACTURER).setModel(Build.MODEL).setOsType(1).setOsVersion(Build.VERSION.RELEASE).setDeviceType(DataUtils.getDeviceType(appContext));
		builder.setPackageName(WifiSettings.getInstance(appContext).getPackageName())
				.setPackageVersion(WifiSettings.getInstance(appContext).getPackageVersion());
		builder.setPackageName(appContext.getPackageName()).setPackageVersion(WifiSettings.getInstance(appContext).getPackageInfo(appContext.getPackageName()).versionName);

		// The built model replaces any report left by an earlier collect call.
		report = builder.build();
	}

	@Override
	public String getName() {
		return "DeviceCollector";
	}

	/**
	 * @return the report
	 */
	public DeviceDataModel getReport() {
		return report;
	}
}
