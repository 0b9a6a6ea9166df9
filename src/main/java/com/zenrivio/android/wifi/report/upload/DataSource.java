/*
 * Turns the cached Wi-Fi data into JSON report payloads, one per page of at most 20 BSSIDs. Each
 * page carries the AP models on that page with up to 50 connections each, every connection given
 * its threats, plus freshly collected device info. collectPayloads returns an empty list unless
 * the cache has connected connections. clearStore empties the cache after a successful upload.
 */
package com.zenrivio.android.wifi.report.upload;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.report.db.WifiDataCache;
import com.zenrivio.android.wifi.report.collectors.DeviceInfoCollector;
import com.zenrivio.android.wifi.report.model.ConnectionModel;
import com.zenrivio.android.wifi.report.model.FullApDataModel;
import com.zenrivio.android.wifi.report.model.FullReportSchema;

import java.util.ArrayList;
import java.util.List;

/**
 * Data Source Provider Component
 */
public class DataSource {
	private Context context;
	private final int apThreshold = 20;
	private final int connectionThreshold = 50;
	private WifiDataCache store;

	public DataSource(Context context) {
		this.context = context.getApplicationContext();
		initStore();
	}

	private String buildPayload(int offset) {
		FullReportSchema.Builder builder = new FullReportSchema.Builder();
		// The offset counts pages, not rows: offset 2 reads up to 20 BSSIDs starting at row 40.
		List<String> bssids = store.queryBssids(offset * apThreshold,
				apThreshold);
		List<FullApDataModel> apList = new ArrayList<>();
		for (String bssid : bssids) {
			FullApDataModel apModel = store.getApModel(bssid);
			// Always the first 50 connections of the BSSID, passed as the string 0,50.
			String limitStr = String.format("%d,%d", 0, connectionThreshold);
			List<ConnectionModel> connections = store
					.getConnectionsByBssid(bssid, limitStr);

			// APs with no stored model or no connections are left out, so a page can carry fewer
			// than 20 APs or none.
			if (apModel != null && connections.size() > 0) {
				for (ConnectionModel connection : connections) {
					// Threats are looked up by the connection's end time value.
					connection.setThreats(store.getThreatsByConnection(connection.getEndTime()));
				}
				apModel.setConnections(connections);
				apList.add(apModel);
			}
		}

		builder.setAccessPoints(apList);
		// Device info is collected again for every page.
		DeviceInfoCollector collector = new DeviceInfoCollector(context);
		collector.collect();
		builder.setDevice(collector.getReport());
		FullReportSchema reportSchema = builder.build();
		String payload = reportSchema.toJson().toString();
		return payload;
	}

	private void initStore() {
		this.store = WifiDataCache.getInstance(context);
		if(Log2.isLoggable("DataSource",Log.DEBUG)){
			Log2.debug("DataSource", "APs threshold: " + apThreshold);
			Log2.debug("DataSource", "Connections threshold: " + connectionThreshold);
		}
	}

	private boolean hasData() {
		return  store.getConnectedConnections().size()>0;
	}

	/**
	 * Clear reported data from the data cache
	 */
	void clearStore() {
		store.clearAll();
		store.purgeExpired();
	}

	/**
	 * Collect all payloads of report from data cache
	 * @return payload list
	 */
	public List<String> collectPayloads() {
		List<String> dataList = new ArrayList<>();
		if (hasData()) {
			List<String> bssids = store.queryDistinctBssids(null);
			// Rounds the page count up: 45 BSSIDs give 45/20 = 2 with remainder 5, so 3 pages at
			// offsets 0, 1 and 2.
			int total = bssids.size() / apThreshold;
			if (bssids.size() % apThreshold != 0) {
				total++;
			}

			int offset = 0;
			while (offset < total) {
				String dataStr = buildPayload(offset);
				Log.d("DataSource","dataStr:"+dataStr);
				dataList.add(dataStr);
				offset++;
			}
		}

		return dataList;
	}
}
