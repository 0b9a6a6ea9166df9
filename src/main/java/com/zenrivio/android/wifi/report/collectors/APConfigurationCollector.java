/*
 * Builds two records for the connected access point and stores them: an AP record (BSSID,
 * quote-stripped SSID, permission flag, frequency, security and EAP details, channel width,
 * capabilities) and a connection record (start and end times, creating app package). buildReports
 * fills both builders in a fixed order: connected frequency first, then the saved network
 * configuration, then the scan result, so a positive scan frequency overwrites the connected one.
 * collect hands the AP record to the shared ReportTask builder and marks the task done when the
 * cache says the AP needs no update. It always inserts the connection record. Every system lookup
 * here catches its own exceptions, leaving the matching fields unset.
 */
package com.zenrivio.android.wifi.report.collectors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.credential.BasicCredentials;
import com.zenrivio.android.wifi.impl.Utils.WifiConnectId;
import com.zenrivio.android.wifi.impl.scanner.OpenWifiScanner;
import com.zenrivio.android.wifi.report.db.WifiDataCache;
import com.zenrivio.android.wifi.report.model.AccessPointInfo;
import com.zenrivio.android.wifi.report.model.ConnectionModel;
import com.zenrivio.android.wifi.report.utils.DataUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

/**
 * Basic AP Information Collector
 * 
 */
public class APConfigurationCollector implements Collector {

	private static final String TAG = "APConfigurationCollector";

	private Context context;
	private ReportTask collectorHost;
	/**
	 * Supplies the SSID through getUserName and the value used as the BSSID through getPassword.
	 */
	private BasicCredentials wifiConnection;
	/**
	 * Results of the latest buildReports call; both are overwritten on every call.
	 */
	private AccessPointInfo apReport;
	private ConnectionModel connectionReport;

	public APConfigurationCollector(Context context, ReportTask collectorHost) {
		this.context = context.getApplicationContext();
		this.wifiConnection = collectorHost.wifiConnection;
		this.collectorHost = collectorHost;
	}

	@SuppressWarnings("rawtypes")
	private void fillCreatorInfo(ConnectionModel.Builder connBuilder,
			WifiConfiguration conf) {
		PackageInfo pkgInfo = null;
		try {
			Class wifiClazz = WifiConfiguration.class;
			// getField only finds public fields, so when lastUpdateUid is absent or not public the
			// lookup throws, the catch below logs it, and no package is set.
			Field uidField = wifiClazz.getField("lastUpdateUid");
			uidField.setAccessible(true);
			int uid = uidField.getInt(conf);
			PackageManager pm = context.getPackageManager();
			final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List allApps = pm.queryIntentActivities(mainIntent, 0);
			// Only launcher activities are scanned, so an app without one is never matched; there
			// is no break, so when several entries match the uid, the last one wins.
			for (Iterator it = allApps.iterator(); it.hasNext();) {
				ResolveInfo resolv = (ResolveInfo) it.next();
				// A getPackageInfo failure here aborts the whole loop through the catch, even
				// after a match was found, because the builder is only written after the loop.
				PackageInfo info = pm.getPackageInfo(
						resolv.activityInfo.packageName, 0);

				if (info.applicationInfo.uid != uid)
					continue;

				pkgInfo = info;
			}

			if (pkgInfo != null) {
				connBuilder.setPkgName(pkgInfo.packageName);
				connBuilder.setPkgVersion(pkgInfo.versionName);
			}

		} catch (Exception e) {
            Log2.debug(TAG,
					"Get WiFi creator failed.", e);
		}

	}

	private void fillScanInfo(AccessPointInfo.Builder modelBuilder, String bssid) {
		WifiManager wifimanager = null;

		List<ScanResult> scanList = new ArrayList<>();
		try {
			wifimanager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			scanList = wifimanager.getScanResults();
		} catch (Exception e) {
            Log2.debug(TAG,
					"", e);
		}
		ScanResult scanResult = null;
		if (scanList != null) {

			for (ScanResult result : scanList) {
				if (result == null) {
					continue;
				}
				// Matching is case-insensitive and stops at the first hit; when no scan result has
				// this BSSID, the builder keeps whatever frequency buildReports set.
				if (bssid != null && bssid.equalsIgnoreCase(result.BSSID)) {
					scanResult = result;
					if (getSdkVersion() >= 23) {
						modelBuilder.setChWidth(String.valueOf(scanResult.channelWidth));
					}
					// Only a positive scan frequency replaces the connected frequency set earlier;
					// 0 leaves it unchanged.
					if (scanResult.frequency > 0)
						modelBuilder.setFreq(scanResult.frequency);
					modelBuilder.setCapabilities(scanResult.capabilities);
					break;
				}
			}

		}

	}

	private void buildReports() {

		AccessPointInfo.Builder modelBuilder = new AccessPointInfo.Builder();
		ConnectionModel.Builder connBuilder = new ConnectionModel.Builder();
		final String wifiSsid = wifiConnection.getUserName();
		final String bssid = wifiConnection.getPassword();

		modelBuilder.setBssid(bssid).setSsid(DataUtils.removeMatches(wifiSsid,
				"\"")).setPerm(getNetworkFlag());
		long connTime = -1 ;

		connTime = WifiConnectId.getCurrentConnectId() ;
		
		// The connect id is treated as milliseconds and stored as seconds, and anything under
		// 1000, including 0 and negatives, falls back to the current time. Example: 5000 gives 5,
		// while 999 gives 999/1000 = 0 and so uses now.
		if ((connTime/1000) < 1) {
			connTime = System.currentTimeMillis()/1000;
		} else {
			connTime = connTime/1000;
		}
		connBuilder.setTime(connTime)
				.setEndTime(WifiConnectId.getLastConnectId())
				.setAppName(wifiConnection.getPassword());

		// WifiInfo.getFrequency is read only from API 21; below that the frequency can come only
		// from the scan result.
		if (getSdkVersion() >= 21) {
			modelBuilder.setFreq(getConnectedFrequency());
		}

		// Passes the raw SSID, quotes included; matchesSsid compares it both as is and against the
		// quote-stripped configured SSID.
		fillSecurityInfo(modelBuilder, connBuilder, wifiSsid);
		fillScanInfo(modelBuilder, bssid);

		apReport = modelBuilder.build();
		connectionReport = connBuilder.build();
	}

	/**
	 * Returns 0 when location permission is held and 1 when it is not.
	 */
	private int getNetworkFlag() {
		return DataUtils.hasLocationPermission(context) ? 0 : 1;
	}

	@SuppressLint("NewApi")
	private int getConnectedFrequency() {
		
		// Stays 0 when the service or connection info cannot be read.
		WifiManager wifimanager = null;
		int freq = 0 ;
		try {
			wifimanager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			freq = wifimanager.getConnectionInfo().getFrequency();
		} catch (Exception e) {
            Log2.debug(TAG,
					"", e);
		}
		return freq;
	}

	@Override
	public void collect() {

        if(Log2.isLoggable(TAG,Log.DEBUG)) {
            Log2.debug(TAG, "Starting task collecting AP configurations...");
        }

		buildReports();
		// The AP record goes onto the host builder before the cache check, so it is set even when
		// the task ends up marked done.
		collectorHost.dataBuilder.setApInfo(apReport);
		WifiDataCache cache = WifiDataCache.getInstance(context);
		// When the cache already holds this AP unchanged, only its counter is bumped and the task
		// is marked done so ReportTask.saveReport skips writing it; the method still goes on
		// below.
		if (!cache.isUpdateNeeded(apReport)) {

            if(Log2.isLoggable(TAG,Log.DEBUG)) {
                Log2.debug(
                        TAG,
                        "AP information is already existing in DB, increase connect time and cancel");
            }

            cache.incrementApTimes(apReport.getBssid());
			collectorHost.setDone(true);
		}

		// Every run stores a connection record, whether or not the AP record changed.
		cache.insertConnectionModel(connectionReport);
        if(Log2.isLoggable(TAG,Log.DEBUG)) {
            Log2.debug(TAG, "Finish AP information collection.");
            Log2.debug(TAG,
                    "Collected General AP information.\n\nAP Info:" + apReport.toJson().toString());
        }

        if(Log2.isLoggable(TAG,Log.DEBUG)) {
            Log2.debug(TAG, "\n\n Connection info:" + connectionReport.toJson().toString());
        }
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	void fillSecurityInfo(AccessPointInfo.Builder modelBuilder,
			ConnectionModel.Builder connBuilder, String ssid) {
		WifiConfiguration targetConf = null;
		List<WifiConfiguration> configurations = new ArrayList<>();
		try {
			WifiManager wifimanager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			configurations = wifimanager
					.getConfiguredNetworks();
		} catch (Exception e) {
            Log2.debug(TAG,
					"", e);
		}
		if (configurations != null) {
			// The first saved network whose SSID matches wins; with no match, no encryption, EAP
			// or creator fields are set.
			for (WifiConfiguration conf : configurations) {
				if (matchesSsid(conf, ssid)) {
					targetConf = conf;
					break;
				}
			}
		}

		if (targetConf != null) {

            String encType = new OpenWifiScanner(context).getAuthType(targetConf).name();
			modelBuilder.setEncType(encType);
			// enterpriseConfig is read only from API 18 and only for EAP or 802.1X key management.
			if (getSdkVersion() >= 18 && isSecured(targetConf)) {
				WifiEnterpriseConfig eapConfig = targetConf.enterpriseConfig;
				if (eapConfig != null) {
					modelBuilder.setEapMethod(eapConfig.getEapMethod());
					modelBuilder.setEapId(eapConfig.getIdentity());
				}
			}

			fillCreatorInfo(connBuilder, targetConf);
		}

	}

	/**
	 * Check if the network uses EAP or IEEE 802.1X key management
	 * 
	 * @param conf network configuration
	 * @return true for EAP or IEEE 802.1X networks
	 */
	boolean isSecured(WifiConfiguration conf) {
		// allowedKeyManagement is a bit set indexed by the KeyMgmt constants.
		BitSet keySet = conf.allowedKeyManagement;
		boolean isEap = keySet.get(WifiConfiguration.KeyMgmt.WPA_EAP);
		boolean isIeee8021x = keySet.get(WifiConfiguration.KeyMgmt.IEEE8021X);
		return isEap || isIeee8021x;
	}

	boolean matchesSsid(WifiConfiguration conf, String ssid) {
		// A null config or null SSID never matches. Example: with ssid Home and conf.SSID "Home"
		// in quotes, the plain equals fails and the quote-stripped comparison matches.
		return conf != null
				&& ssid != null
				&& (ssid.equals(conf.SSID) || ssid.equals(DataUtils
						.removeMatches(conf.SSID, "\"")));
	}

	@Override
	public String getName() {
		return "APConfigCollector";
	}

	/**
	 * All API-level checks in this class go through this method.
	 */
	int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public ConnectionModel getApReport() {
		// Rebuilds both records from the current state and returns the connection record, not the
		// AP record; nothing is written to the cache.
		buildReports();
		return connectionReport;
	}

}
