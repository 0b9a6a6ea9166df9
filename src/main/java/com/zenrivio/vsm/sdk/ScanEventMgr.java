/*
 * Contract for a scan event hub. Listeners receive property changes, per-object progress, results
 * and reports, while producers push scan progress and found threats in through onScanProgress and
 * onThreatFound. A ThreatQuery can be installed to look up scan policies and object scanners by
 * id.
 */
package com.zenrivio.vsm.sdk;

import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanResult;
import com.zenrivio.dsf.scan.core.ScanPolicy;
import com.zenrivio.dsf.scan.core.ScanTarget;
import com.zenrivio.dsf.scan.core.Threat;

import java.util.List;

public interface ScanEventMgr {
	interface ScanEventListener {
		void onPropertyChanged(String type, String name);
		void onObject(ScanObj obj, int state);
		void onResult(ScanResult info);
		void onReport(String id, String type, List<ScanResult> threats);
	}
	
	interface ThreatQuery {
	    List<ScanPolicy> lookupThreats(String id);
	    List<ObjectScanner> lookupEntries(String id);
	}
	
	void addListener(ScanEventListener listener);
	void removeListener(ScanEventListener listener);
	void scanPath(String path, ScanTarget source);
	void onScanProgress(ScanObj scanned, int count);
	void onThreatFound(Threat info);
	void setQuery(ThreatQuery query);
}
