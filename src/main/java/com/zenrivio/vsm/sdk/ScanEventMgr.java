package com.zenrivio.vsm.sdk;

import com.zenrivio.dsf.scan.core.ContentScanner;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanResult;
import com.zenrivio.dsf.scan.core.ScanSource;
import com.zenrivio.dsf.scan.core.ScanTarget;
import com.zenrivio.dsf.scan.core.Threat;

import java.util.List;

public interface ScanEventMgr {
	interface ScanEventListener {
		void onProperty(String type, String name);
		void onObject(ScanObj obj, int state);
		void onResult(ScanResult info);
		void onReport(String id, String type, List<ScanResult> threats);
	}
	
	interface ThreatQuery {
	    List<ScanTarget> lookupThreats(String id);
	    List<ContentScanner> lookupEntries(String id);
	}
	
	void addListener(ScanEventListener listener);
	void removeListener(ScanEventListener listener);
	void scanPath(String path, ScanSource source);
	void onScanProgress(ScanObj scanned, int count);
	void onThreatFound(Threat info);
	void setQuery(ThreatQuery query);
}
