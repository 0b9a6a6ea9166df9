/*
 * Contract for starting foreground or background scans from a ScanRequest, following them through
 * ScanListener, and listing or removing tasks picked by a ScanFilter. ScanRequest copies the
 * caller's lists when it is built, so later changes to those lists do not alter the request.
 */
package com.zenrivio.vsm.sdk;

import com.zenrivio.dsf.scan.core.ObjectEnumerator;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanState;
import com.zenrivio.dsf.scan.core.ScanPolicy;
import com.zenrivio.dsf.scan.core.Threat;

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

	public static class ScanRequest {
		final public List<ScanPolicy> targets;
		final public List<ObjectEnumerator> contents;
		final public List<ObjectScanner> scanners;

		/**
		 * Create scan request
		 */
		public ScanRequest(List<ScanPolicy> targets,
				List<ObjectScanner> scanners, List<ObjectEnumerator> contents) {
			// Only scanners and contents are required; the message also names "type", which is not
			// a parameter.
			if (scanners == null || contents == null) {
				throw new IllegalArgumentException(
						"type, scanners and contents can not be null.");
			}

			if (targets != null) {
				this.targets = new LinkedList<ScanPolicy>(
						targets);
			} else {
				// A null targets list becomes an empty immutable list, so targets is never null
				// but can't be added to in that case.
				this.targets = Collections.emptyList();
			}

			// Copies into new LinkedLists, which keeps the request separate from the caller's
			// lists.
			this.scanners = new LinkedList<ObjectScanner>(
					scanners);
			this.contents = new LinkedList<ObjectEnumerator>(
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
		void onThreat(ScanTask task, Threat info);
		void onThreatsFound(ScanTask task, int count, List<Threat> info);
		void onScanFinished(ScanTask task);
		/**
		 * A default no-op, so a listener only overrides it when it needs state-change events.
		 */
		default void onScanStateChanged(ScanTask task) {
		}
	}
}
