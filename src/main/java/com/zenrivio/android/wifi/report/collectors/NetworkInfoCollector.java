/*
 * Reads the Wi-Fi DHCP lease synchronously and attaches a NetworkInfoModel with the gateway
 * address, a hashed gateway value and the DNS servers to the shared ReportTask.
 */
package com.zenrivio.android.wifi.report.collectors;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.report.utils.DataUtils;

import java.util.ArrayList;

/**
 *
 * Fetch network information, notes that all tasks collects here should be sync
 * ways.
 */
public class NetworkInfoCollector implements Collector {

	private com.zenrivio.android.wifi.report.model.NetworkInfoModel networkInfo;
	private Context appContext;
	private ReportTask task;

	public NetworkInfoCollector(Context context, ReportTask task) {
		appContext = context.getApplicationContext();
		this.task = task;
	}

	/**
	 * Returns null if the service lookup or the read throws; collect then attaches a model with no
	 * fields set.
	 */
	private DhcpInfo fetchDhcpInfo() {
		try {
			WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
			return wm.getDhcpInfo();
		} catch(Exception ex) {
			Log2.debug(TAG, "", ex);
		}
		return null;
	}

	@Override
	public void collect() {
		com.zenrivio.android.wifi.report.model.NetworkInfoModel.Builder builder = new com.zenrivio.android.wifi.report.model.NetworkInfoModel.Builder();
		DhcpInfo dhcpInfo = fetchDhcpInfo();
		if (dhcpInfo != null) {
			String gwStr = DataUtils.ipToString(dhcpInfo.gateway);
			ArrayList<String> dnsServers = new ArrayList<String>();
			// DhcpInfo reports an unset DNS server as 0, so zero entries are left out and the list
			// holds zero, one or two addresses.
			if (dhcpInfo.dns1 != 0) {
				dnsServers.add(DataUtils.ipToString(dhcpInfo.dns1));
			}
			if (dhcpInfo.dns2 != 0) {
				dnsServers.add(DataUtils.ipToString(dhcpInfo.dns2));
			}
			// The gateway string is passed to DataUtils.findWifiFieldByMac, and that result is
			// hashed by DataUtils.hashPrefix with 8 before it is stored.
			builder.setGatewayAddr(gwStr).setGatewayMac(DataUtils.hashPrefix(DataUtils.findWifiFieldByMac(gwStr), 8)).setDnsServers(dnsServers);
		}

		networkInfo = builder.build();
		task.dataBuilder.setNetworkInfo(networkInfo);
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG,"Finish Network information collection.");
			Log2.debug(TAG, networkInfo.toJson().toString());
		}
	}

	@Override
	public String getName() {
		return TAG;
	}

	private static final String TAG = "NetworkInfoCollector";
}
