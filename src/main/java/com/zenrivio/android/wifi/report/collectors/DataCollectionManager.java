/*
 * Handles Wi-Fi connection events. onConnect and onDisconnect each post their work to the shared
 * TaskExecutor, so callers return at once and collection runs on another thread. The two
 * WifiConnectId values are the state these handlers share. On connect, the last id gets a fresh
 * connection id and the current id gets the connect time in milliseconds. On disconnect, the stay
 * time derived from that time is written for the last id, and then both ids are reset to zero.
 */
package com.zenrivio.android.wifi.report.collectors;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.credential.BasicCredentials;
import com.zenrivio.android.wifi.impl.Utils.WifiConnectId;
import com.zenrivio.android.wifi.report.db.WifiDataCache;
import com.zenrivio.android.wifi.report.upload.ReportManager;
import com.zenrivio.android.wifi.report.utils.DataUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Main engine to collector and manage data collection tasks
 *
 */
public class DataCollectionManager {

	private static DataCollectionManager instance = null;
	private Context appContext;
	private WifiDataCache database;

	// data collection should be conducted asynchronously
	private DataCollectionManager(Context context) {
		appContext = context.getApplicationContext();
		database = WifiDataCache.getInstance(context);
	}

	/**
	 * Creates the single instance lazily under the class lock; only the first caller's context is
	 * used, and contexts passed later are ignored.
	 */
	public static synchronized DataCollectionManager getInstance(Context context) {
		if (instance == null) {
			instance = new DataCollectionManager(context);
		}
		return instance;
	}

	private boolean isFeatureEnabled() {
		return DataUtils.isReportEnabled(appContext);
	}

	private long getConnectionMinutes() {
		// The current id holds the connect time in epoch milliseconds, so dividing the elapsed
		// time by 60000 yields whole minutes, truncated.
		long connectSeconds = (System.currentTimeMillis() - WifiConnectId.getCurrentConnectId()) / 60000;
		// Clamps the result to 1..1440 minutes: 30 seconds gives 0 and is raised to 1, 90 seconds
		// gives 1, and 25 hours gives 1500 and is capped at 1440.
		if (connectSeconds <= 1440) {
			return connectSeconds < 1 ? 1 : connectSeconds;
		} else {
			return 1440;
		}
	}

	/**
	 * Present behavior => Plot connection stay time when
	 * <ul>
	 * <li>WiFi disconnect</li>
	 * </ul>
	 */
	public void onDisconnect() {
		if (!isFeatureEnabled()) {
			WifiConnectId.setLastConnectId(0);
			WifiConnectId.setCurrentConnectId(0);
			Log2.debug(TAG, "WiFi Report feature is disabled, skipping or turn on from ICBS");
			return;
		}
		
		// A last id of zero means no connection was recorded, so there is no row whose stay time
		// could be updated.
		if (WifiConnectId.getLastConnectId() == 0L) {
			return;
		}
		
		TaskExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				try {
					long connectSeconds = getConnectionMinutes();
					database.updateConnectionStayTime(WifiConnectId.getLastConnectId(), connectSeconds);
					if (Log2.isLoggable(TAG, Log.DEBUG)) {
						Log2.debug(TAG, "Disconnect from ID: " + WifiConnectId.getLastConnectId());
					}
				} catch (Exception ex) {
					Log2.debug(TAG,"Exceptions detected on disConnect event: " + ex.getMessage());
				}
				// Both ids are reset after the try block, so they are cleared even when the
				// database update throws.
				WifiConnectId.setLastConnectId(0L);
				WifiConnectId.setCurrentConnectId(0L);
			}
		});
	}

	/**
	 * Present behavior => trigger data collection when
	 * <ul>
	 * <li>WiFi Connected</li>
	 * </ul>
	 */
	public void onConnect(final BasicCredentials credential) {
		if (!isFeatureEnabled()) {
			Log2.debug(TAG, "WiFi Report feature is disabled, skipping or turn on from ICBS");
			return;
		}
		
		TaskExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (Log2.isLoggable(TAG, Log.DEBUG)) { Log2.debug(TAG, "WiFi is connected, start to collect WiFi data."); }
				// Taken before the collectors run, so the stored connect time and the reportIfDue
				// check use the moment of connection, not the end of collection.
				long connectTime = System.currentTimeMillis();
				WifiConnectId.setLastConnectId(WifiConnectId.nextConnectId(appContext));
				WifiConnectId.setCurrentConnectId(connectTime);
				try {
					ReportTask task = new ReportTask(appContext, credential);
					List<Collector> collectors = new ArrayList<Collector>();
					collectors.add(new APConfigurationCollector(appContext, task));
					collectors.add(new NetworkInfoCollector(appContext, task));
					collectors.add(new WebInfoCollector(appContext, task));
					collectors.add(new LocationCollector(appContext, task));
					// Collectors run in list order and share one ReportTask; once the task reports
					// done, the remaining collectors are skipped.
					for (Collector c : collectors) {
						if (!task.isDone()) {
							if (Log2.isLoggable(TAG, 3)) {
								Log2.debug(TAG, "Connection Id: " + WifiConnectId.getLastConnectId() + " BSSID"
										+ credential.getPassword());
								Log2.debug(TAG, "Start running onConnect task: " + c.getName());
							}

							c.collect();
						} else {
							if (Log2.isLoggable(TAG, Log.DEBUG))
								Log2.debug(TAG, "Task cancelled on connection id: " + WifiConnectId.getLastConnectId());
							break;
						}
					}
					
					if (Log2.isLoggable(TAG, Log.DEBUG) && !task.isDone()) {
						Log2.debug(TAG, "Collect tasks finished, updating db... ConnectId: " + WifiConnectId.getLastConnectId());
					}
					
					// The report is saved and reportIfDue runs whether the loop completed or broke
					// early; an exception from these calls or from any collector is only logged.
					task.saveReport();

					ReportManager.getInstance(appContext).reportIfDue(connectTime);
					
					if (Log2.isLoggable(TAG, Log.DEBUG) && !task.isDone()) {
						Log2.debug(TAG, "All tasks finished for connectId: " + WifiConnectId.getLastConnectId());
					}
				} catch (Exception ex) {
					Log2.debug(TAG, "Exceptions detected on onConnect event: " + ex.getMessage());
				}
			}
		});
	}

	private static final String TAG = "DataCollectionMgr";

	
}
