/*
 * Records Wi-Fi risks from a scan result as threat events in the Wi-Fi data cache, tied to the
 * connection id that DataCollectionManager keeps in WifiConnectId. reportThreats returns at once
 * and does its work on the TaskExecutor, and it handles only results whose scanned credential is a
 * BasicCredentials.
 */
package com.zenrivio.android.wifi.report.collectors;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.credential.BasicCredentials;
import com.zenrivio.android.wifi.credential.Credentials;
import com.zenrivio.android.wifi.impl.Utils.WifiConnectId;
import com.zenrivio.android.wifi.report.db.WifiDataCache;
import com.zenrivio.android.wifi.report.model.ThreatEventModel;
import com.zenrivio.android.wifi.report.utils.DataUtils;
import com.zenrivio.android.wifi.result.WifiResult;
import com.zenrivio.android.wifi.result.WifiRisk;

/**
 *
 * Handle Wi-Fi Threats event
 */
public class ThreatsCollector {

	private static ThreatsCollector instance = null;
	private Context appContext;

	private ThreatsCollector(Context context) {
		appContext = context.getApplicationContext();
	}

	/**
	 * Creates the single shared instance on first call; a context passed later is ignored.
	 */
	public static synchronized ThreatsCollector getInstance(Context context) {
		if (instance == null) {
			instance = new ThreatsCollector(context);
		}
		return instance;
	}

	private boolean isFeatureEnabled() {
		return DataUtils.isReportEnabled(appContext);
	}

	public void reportThreats(final WifiResult result) {
		if (!isFeatureEnabled()) {
			Log2.debug(TAG, "WiFi Report feature is disabled, skipping or turn on from ICBS");
			return;
		}
		
		// Null results and results with no risks are dropped before any background work is
		// scheduled.
		if (result != null && result.getRisks().size() != 0) {
			TaskExecutor.execute(new Runnable() {
				@Override
				public void run() {
					Credentials credentials = result.getScanResult();
					if (credentials instanceof BasicCredentials) {
						BasicCredentials bc = (BasicCredentials) credentials;
						for (WifiRisk risk : result.getRisks()) {
							ThreatEventModel.Builder tb = new ThreatEventModel.Builder();

							tb.setConnectId(WifiConnectId.getLastConnectId());
							tb.setThreatType(risk.getRiskType().name()).setTime(risk.getFoundTime());
							tb.setThreatData(DataUtils.describeRisk(risk));

							// When the cache has no connection row for the current id, one is
							// built on the spot by running an APConfigurationCollector with a
							// fresh ReportTask, and then inserted; this check repeats for each
							// risk.
							if (WifiDataCache.getInstance(appContext).getConnection(WifiConnectId.getLastConnectId()) == null) {
								APConfigurationCollector apcl = new APConfigurationCollector(appContext,
										new ReportTask(appContext, bc));
								apcl.collect();
								WifiDataCache.getInstance(appContext).insertConnectionModel(apcl.getApReport());
								if (Log2.isLoggable(TAG, Log.DEBUG)) {
									Log2.debug(TAG, "Threat detected, inserting connection info.\n" + apcl.getApReport().toJson().toString());
								}
							}
							
							// Insert data only when alerts detected during WiFi connection
							if (WifiConnectId.getLastConnectId() > 0L) {
								// When the id is zero, as onDisconnect leaves it, the event is
								// built and logged but not stored.
								WifiDataCache.getInstance(appContext).insertThreatEvent(tb.build());
							}
							
							if (Log2.isLoggable(TAG, Log.DEBUG)) {
								Log2.debug(TAG, "Threats detected.\n" + tb.build().toJson().toString());
							}
						}
					}
				}
			});
		}
	}

	private static final String TAG = "ThreatsCollector";
}
