/*
 * Accepts lists of infection reports, validates them on a low-priority background thread and saves
 * the valid ones through ActionReportSender for a later upload. The manager is one instance for
 * the process. reportInfections starts a ReportThread when needed and queues one task per call.
 * The thread runs queued tasks until it has been idle for two minutes or setEnabled(false) asks it
 * to stop. The field reportThread is guarded by the lock inherited from ReportScheduler, which
 * also supplies context and settings. pickRandomDelay hands off to InfectionReportSender when an
 * earlier upload was marked missed.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class used to manage infection report.
 */
public class InfectionReportManager extends ReportScheduler {

	private static final String LOG_TAG = InfectionReportManager.class.getSimpleName();

	/**
	 * Created by the first getInstance call and kept for the life of the process; the context
	 * passed to later calls is ignored.
	 */
	private static InfectionReportManager instance = null;

	/**
	 * Null before the first report and after setEnabled(false); replaced in reportInfections once
	 * the old thread has exited.
	 */
	private ReportThread reportThread = null;

	private InfectionReportManager(Context context) {
		super(context);
	}

	public static InfectionReportManager getInstance(Context context) {
		// Throws IllegalArgumentException on a null context even when the instance already exists.
		if (context == null)
			throw new IllegalArgumentException();

		if (null == instance)
			instance = new InfectionReportManager(context);

		return instance;
	}

	public void setEnabled(boolean enabled) {
		// Reads the stored value before writing the new one, so scheduleReport runs only when
		// switching from off to on and cancelReport only from on to off; repeating the same value
		// leaves the schedule alone.
		synchronized (lock) {
			if (enabled) {
				if (!createTrigger())
					scheduleReport();
			} else {
				if (createTrigger())
					cancelReport();
				// Disabling blocks here until the worker has run its remaining queued tasks and
				// stopped.
				if (reportThread != null) {
					reportThread.requestExit();
					reportThread = null;
				}
			}
		}
		settings.setReportEnabled(enabled);
	}

	public boolean createTrigger() {
		// Used as the on/off gate by reportInfections, pickRandomDelay and InfectionReportSender.
		return settings.isReportEnabled(true);
	}

	/**
	 * Reports go out only on Wi-Fi when reporting is Wi-Fi only.
	 */
	boolean isStrictNetworkCheck() {
		return isOnlyWifiAllowed();
	}

	public boolean reportInfections(final List<InfectionReport> reports) {
		// Returns true once the task is queued, even if validation later drops every report.
		if (reports == null || reports.size() <= 0 || !createTrigger()) {
			return false;
		}

		synchronized (lock) {
			// A thread that timed out or was told to exit is not reused, so a new one is started;
			// holding the lock keeps two callers from starting two threads.
			if (reportThread == null || reportThread.isExited()) {
				reportThread = new ReportThread();
				reportThread.setPriority(Thread.MIN_PRIORITY);
				reportThread.start();
			}
		}

		Runnable reportRunnable = new Runnable() {

			// Copied on the caller's thread so filterReports can remove entries without touching
			// the caller's list.
			private final List<InfectionReport> reportsCopy = new ArrayList<InfectionReport>(reports);

			@Override
			public void run() {
				filterReports(reportsCopy);
			}
		};

		reportThread.requestReport(reportRunnable);
		return true;
	}

	/*
	 * filter malformed infections, and store the remaining ones.
	 */
	private void filterReports(List<InfectionReport> reports) {
		// Runs on the worker thread, and only type 0 reports can survive it. A negative
		// versionCode or a size of zero or less is looked up from the installed package, and the
		// report is dropped if that lookup fails. A missing hash is filled in when one can be
		// found.
		PackageManager pkgManager = context.getPackageManager();
		AppInfoCollector appInfoCollector = AppInfoCollector.getInstance(context);
		// remove malformed infections
		Iterator<InfectionReport> iterator = reports.iterator();
		while (iterator.hasNext()) {
			InfectionReport report = iterator.next();
			switch (report.type) {
			case 0: // apk
				if (TextUtils.isEmpty(report.name)) {
					Log2.error(LOG_TAG, "Infection name is not found");
					iterator.remove();
					continue;
				}
				if (report.versionCode < 0) {
					try {
						// Example: an installed app reported with versionCode -1 takes the
						// installed version code; if the package is not installed the lookup
						// throws and the report is removed.
						PackageInfo pkgInfo = pkgManager.getPackageInfo(report.name, 0);
						report.versionCode = pkgInfo.versionCode;
					} catch (NameNotFoundException e) {
						Log2.error(LOG_TAG, "get app versionCode failed.", e);
						iterator.remove();
						continue;
					} catch (Exception e) {
						Log2.error(LOG_TAG, "get app versionCode failed.", e);
						iterator.remove();
						continue;
					}
				}
				if (report.size <= 0) {
					try {
						PackageInfo pkgInfo = pkgManager.getPackageInfo(report.name, 0);
						report.size = appInfoCollector.getFileSize(pkgInfo.applicationInfo.sourceDir);
					} catch (NameNotFoundException e) {
						Log2.error(LOG_TAG, "get app size failed.", e);
						iterator.remove();
						continue;
					} catch (Exception e) {
						Log2.error(LOG_TAG, "get app size failed.", e);
						iterator.remove();
						continue;
					}
				}
				if (TextUtils.isEmpty(report.hash)) {
					// A hash from a stored scan result is tried first; otherwise the collector
					// hashes the installed package, and if both give nothing the check below drops
					// the report.
					ScanResult2 result = ActionReportSender.getInstance(context).getScanResult(report.name, 2);
					if (result != null && !TextUtils.isEmpty(result.appInfo.hash)) {
						report.hash = result.appInfo.hash;
					} else {
						appInfoCollector.prepare();
						report.hash = appInfoCollector.getPackageHash(report.name);
					}
				}
				if (TextUtils.isEmpty(report.hash)) {
					Log2.error(LOG_TAG, "Infection hash is not found");
					iterator.remove();
					continue;
				}
				if (report.scanType < 0) {
					Log2.error(LOG_TAG, "Infection scanType is invalid");
					iterator.remove();
					continue;
				}
				if (report.detectSource < 0) {
					Log2.error(LOG_TAG, "Infection detectSource is invalid");
					iterator.remove();
					continue;
				}
				// Either name is enough here; the request generator later prefers malwareName as
				// the detection text.
				if (TextUtils.isEmpty(report.datMalwareName) && TextUtils.isEmpty(report.malwareName)) {
					Log2.error(LOG_TAG, "Both infection malwareName & datMalwareName are empty");
					iterator.remove();
					continue;
				}
				if (TextUtils.isEmpty(report.datMalwareType) && TextUtils.isEmpty(report.malwareType)) {
					Log2.error(LOG_TAG, "Both infection malwareType & datMalwareType are empty");
					iterator.remove();
				}
				break;
			case 1: // dex
			case 2: // file
				Log2.error(LOG_TAG, "Dex & File are not supported now");
				iterator.remove();
				break;
			default:
				Log2.error(LOG_TAG, "Unknown type");
				iterator.remove();
			}
		}

		if (Log2.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log2.debug(LOG_TAG, "final report list size = " + reports.size());
		}

		// Nothing is saved when every report was removed.
		if (reports.size() > 0) {
			ActionReportSender.getInstance(context).saveInfectionReports(reports);
		}
	}

	/**
	 * Upload infection reports when the network changed.
	 */
	public void pickRandomDelay() {
		if (createTrigger()) {
			// Uploads only when InfectionReportSender earlier marked a run as missed for lack of a
			// usable network.
			if (isNetworkAllowed() && settings != null && settings.isReportMissed(false))
				InfectionReportSender.send(context);
			Log2.debug(LOG_TAG, "onNetworkChanged ");
		}
	}

	/**
	 * The flags are read and written under this thread's own monitor, the same monitor used for
	 * wait and notify.
	 */
	private class ReportThread extends Thread {

		private final String LOG_TAG = ReportThread.class.getSimpleName();

		/**
		 * 2 × 60 × 1000 = 120000 ms of waiting with neither request set ends the thread.
		 */
		private final int waitDurationMs = 2 * 60 * 1000;

		private boolean reportRequested = false;

		private boolean exitRequested = false;

		private boolean exited = false;

		private Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<Runnable>();

		@Override
		public void run() {
			try {
				Log2.debug(LOG_TAG, "start !");
				exited = false;
				while (true) {
					synchronized (this) {
						// wait for a report or an exit request
						while (true) {
							// Exit is checked before report, so a pending exit wins; tasks already
							// queued still run in the finally block.
							if (exitRequested) {
								Log2.debug(LOG_TAG, "exit requested !");
								exitRequested = false;
								return;
							}
							if (reportRequested) {
								Log2.debug(LOG_TAG, "requested !");
								reportRequested = false;
								break;
							}
							Log2.debug(LOG_TAG, "wait !");
							// After a timeout, or any wake-up with neither flag set, the thread
							// returns, and reportInfections starts a new one for the next list.
							this.wait(waitDurationMs);
							if (!exitRequested && !reportRequested) {
								Log2.debug(LOG_TAG, "WAIT_DURATION without infection report, exit now");
								return;
							}
						}
					}
					Runnable task;
					// Tasks run outside the monitor, so requestReport is not blocked while a list
					// is validated; tasks added during this drain run in the same pass.
					while ((task = pendingTasks.poll()) != null) {
						Log2.debug(LOG_TAG, "execute runnable");
						task.run();
					}
				}
			} catch (Exception e) {
				Log2.error(LOG_TAG, "exception: " + e);
			} finally {
				Runnable task;
				try {
					// Drains what is still queued on every way out, so accepted reports are not
					// dropped; an exception stops only this final drain.
					while ((task = pendingTasks.poll()) != null) {
						Log2.debug(LOG_TAG, "execute the last runnables before exit");
						task.run();
					}
				} catch (Exception e) {
					Log2.debug(LOG_TAG, "clear queue exception: ", e);
				}
				synchronized (this) {
					exited = true;
					// Wakes requestExit, which waits on this monitor until exited is true.
					this.notifyAll();
				}
				Log2.debug(LOG_TAG, "exited !");
			}
		}

		/**
		 * request the thread to exit
		 */
		public void requestExit() {
			Log2.debug(LOG_TAG, "requestExit !");
			synchronized (this) {
				exitRequested = true;
				this.notify();
				// Waits until the worker finishes its final drain; on interrupt the flag is set
				// again on the calling thread and the waiting goes on.
				while (!exited) {
					try {
						this.wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						Log2.error(LOG_TAG, "requestExit exception" + e);
					}
				}
			}
		}

		/**
		 * request the upload
		 */
		public void requestReport(Runnable reportRunnable) {
			Log2.debug(LOG_TAG, "requestReport !");
			synchronized (this) {
				// The task is queued and the flag raised while holding the monitor, so the worker
				// cannot miss the request between its flag check and its wait.
				pendingTasks.add(reportRunnable);
				reportRequested = true;
				this.notify();
			}
		}

		public boolean isExited() {
			synchronized (this) {
				return exited;
			}
		}
	}
}
