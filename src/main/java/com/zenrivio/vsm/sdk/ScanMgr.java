package com.zenrivio.vsm.sdk;

import com.zenrivio.dsf.scan.core.ContentScanner;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanResult;
import com.zenrivio.dsf.scan.core.ScanSource;
import com.zenrivio.dsf.scan.core.ScanState;
import com.zenrivio.dsf.scan.core.ScanTarget;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public interface ScanMgr {
	ScanTask startScan(ScanRequest request, ScanListener listener);
	ScanTask startBackgroundScan(ScanRequest request, ScanListener listener);
	void addScanListener(ScanListener listener);
	void removeScanListener(ScanListener listener);
	Collection<ScanTask> getTasks(ScanFilter filter);
	void removeTasks(ScanFilter filter, boolean runningOnly);
	boolean isEnabled();

	/**
	 * Lists are copied on construction, so later changes to the caller's lists do not reach the
	 * request.
	 */
	public static class ScanRequest {
		final public List<ScanTarget> targets;
		final public List<ScanSource> contents;
		final public List<ContentScanner> scanners;

		/**
		 * Create scan request
		 */
		public ScanRequest(List<ScanTarget> targets,
				List<ContentScanner> scanners, List<ScanSource> contents) {
			// Scanners and contents are required. A null targets list becomes an empty immutable
			// list.
			if (scanners == null || contents == null) {
				throw new IllegalArgumentException(
						"type, scanners and contents can not be null.");
			}

			if (targets != null) {
				this.targets = new LinkedList<ScanTarget>(
						targets);
			} else {
				this.targets = Collections.emptyList();
			}

			this.scanners = new LinkedList<ContentScanner>(
					scanners);
			this.contents = new LinkedList<ScanSource>(
					contents);
		}
	}

	public static interface ScanFilter {
		boolean accept(ScanTask task, boolean running);
	}
	
	public static interface ScanTask {
		ScanRequest getRequest();
		ScanState getScanState();
	}
	
	public static interface ScanListener {
		void onScanStarted(ScanTask task);
		void onObjectScanned(ScanTask task, ScanObj obj);
		void onObjectResult(ScanTask task, ScanObj obj, int result);
		void onThreat(ScanTask task, ScanResult info);
		void onThreatsFound(ScanTask task, int count, List<ScanResult> info);
		void onScanFinished(ScanTask task);
	}
}
