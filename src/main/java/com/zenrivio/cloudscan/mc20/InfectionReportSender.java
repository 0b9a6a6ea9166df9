/*
 * Uploads stored infection reports to the report server in a background task, with at most one run
 * at a time. uploadReports checks the network first. Without a usable network it marks the report
 * as missed, so InfectionReportManager.pickRandomDelay can retry later. Otherwise it posts the
 * stored reports in batches of 16 and deletes a batch from storage once the server answers 200.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.android.network.NetworkManagerDelegate;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public final class InfectionReportSender {

	private static Object sendLock = new Object();

	/**
	 * Guarded by sendLock. While an upload runs, further send calls return at once. It is cleared
	 * when the upload task ends.
	 */
	private static boolean sending = false;

	public static void send(final Context context) {
		// A call made while a run is in progress returns at once. The flag is set under the lock
		// before the task is handed to TaskExecutor, and it is cleared in the task's finally block
		// even when the upload throws.
		synchronized (sendLock) {
			if (sending) {
				return;
			}
			sending = true;
		}
		TaskExecutor.execute(new TraceableRunnable("Cloud", "send_infection_report") {
			@Override
			public void run() {
				try {
					if (InfectionReportManager.getInstance(context).createTrigger()) {
						Log2.debug("InfectionReportSender", "sending infection report to cloud server");
					}
					uploadReports(context);
				} catch (Exception e) {
					Log2.debug("InfectionReportSender", "", e);
				} finally {
					synchronized (sendLock) {
						sending = false;
					}
				}
			}
		}, 1);
	}

	private static void uploadReports(Context context) {
		if (!shouldSendReports(context)) {
			SettingsProvider.getSettings(context).setReportMissed(true);
			if (InfectionReportManager.getInstance(context).createTrigger()) {
				Log2.debug("InfectionReportSender", "Schedule infection report missed.");
			}
		} else {
			SettingsProvider.getSettings(context).setReportMissed(false);
			List<InfectionReport> infections = ActionReportSender.getInstance(context).getInfectionReports();
			// The loop ends because takeBatch removes each batch from this in-memory list; a batch
			// that fails stays in storage for a later send.
			while (infections != null && infections.size() > 0) {
				List<InfectionReport> reportList = InfectionReportRequestGenerator.takeBatch(infections, 16);
				HashMap<String, String> requestparams = InfectionReportRequestGenerator.buildHeaders(context,
						reportList);
				if (requestparams != null && requestparams.size() > 0) {
					HttpURLConnection urlc = null;
					try {
						CloudScanManager.StringPair serverConfig = InfectionReportRequestGenerator.getServerConfig(context);
						NetworkManagerDelegate nmd = new NetworkManagerDelegate(context);
						urlc = nmd.openConnection2(new URL(serverConfig.first));

						urlc.setRequestMethod("POST");
						urlc.setDoOutput(true);

						String content = null;
						// The Body entry becomes the request body and every other entry becomes a
						// request header.
						for (int i = 0; i < requestparams.size(); ++i) {
							String key = (String) requestparams.keySet().toArray()[i];
							String value = requestparams.get(key);

							if (Log2.isLoggable("InfectionReportSender", Log.DEBUG)) {
								if ("Body".equals(key)) {
									Log2.debug("InfectionReportSender", "request value :\n" + value);
								}
							}

							if (!"Body".equals(key)) {
								urlc.setRequestProperty(key, value);
							} else {
								content = value;
							}
						}

						Log2.debug("InfectionReportSender", "start to getOutputStream");
						OutputStream out = urlc.getOutputStream();
						out.write(content.getBytes("UTF-8"));
						out.close();

						int code = urlc.getResponseCode();

						if (Log2.isLoggable("InfectionReportSender", Log.DEBUG)) {
							Log2.debug("InfectionReportSender", "Infection report code is " + code);
						}

						// Any other code, or an exception, leaves the batch stored.
						if (code == 200) {
							ActionReportSender.getInstance(context).deleteInfectionReports(reportList);
							Log2.debug("InfectionReportSender", "Infection reported");
						}
					} catch (Exception e) {
						Log2.debug("InfectionReportSender", e.getMessage(), e);
					} finally {
						if (urlc != null) {
							urlc.disconnect();
						}
					}
				}
			}
		}
		synchronized (sendLock) {
			sending = false;
		}
	}

	private static boolean shouldSendReports(Context context) {
		// Picks the stricter availability check when isStrictNetworkCheck is on, and the plain one
		// otherwise.
		if (!InfectionReportManager.getInstance(context).isStrictNetworkCheck()) {
			return NetworkUtils.isNetworkAvailable(context);
		} else {
			return NetworkUtils.isStrictNetworkAvailable(context);
		}
	}
}
