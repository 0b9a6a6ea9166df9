/*
 * Contract for the threat manager. It stores threats by key, answers lookups and counts, and runs
 * named actions such as "delete" with a result callback. It also sends add, replace and remove
 * events to each registered ThreatEventCallback. The three nested callback interfaces add no
 * methods; they re-expose ThreatObserver and ThreatManager types under this interface's name.
 */
package com.zenrivio.vsm.sdk;

import com.zenrivio.cloudscan.mc20.CloudQuery;
import com.zenrivio.dsf.scan.core.ScanResult;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ThreatHandler;
import com.zenrivio.dsf.threat.ThreatManager;
import com.zenrivio.dsf.threat.ThreatObserver;

import java.util.List;

public interface VsmThreatMgr {

	public static interface ThreatListener extends ThreatObserver {}
	
	public static interface ThreatEventCallback extends ThreatManager.EventCallback {}

	public static interface ThreatActionCallback extends ThreatManager.ActionCallback {}
	
	/**
	 * Pairs a ThreatHandler with integer flags for addThreatHandler; both fields are final.
	 */
	public static class ThreatHandlerEntry {
	    final public ThreatHandler info;
	    final public int flags;
	    
	    public ThreatHandlerEntry(final ThreatHandler info, final int flags) {
	        this.info = info;
	        this.flags = flags;
	    }
	}
	
	public void addThreatHandler(ThreatHandlerEntry entry);
	public void addThreatListener(ThreatListener listener);
	public void addEventCallback(ThreatEventCallback listener);
	public void removeEventCallback(ThreatEventCallback listener);
	public List<Threat> getThreatsFor(String pkg);
	public List<String> getThreatKeys();
	public boolean hasThreat(String pkg);
	public boolean scanItem(String pkg, ScanResult threat, Object data, boolean sdcard);
	public boolean putThreat(String key, String engineSourceId, Object data);
	public boolean removeThreat(Threat info);
	public boolean submitCloudQuery(CloudQuery query);
	public boolean removeCloudQuery(CloudQuery query);
	public int getCount();
	public Threat getThreat(String key);
	public boolean setIgnored(boolean ignored, Threat info);
	/**
	 * The outcome arrives through listener.onActionResult with the key and a success flag;
	 * VSMAppBlocked passes itself as data and handles the result on the UI thread.
	 */
	public void performAction(String action, String id, Object data, ThreatActionCallback listener);
	public void performThreatAction(String action, Threat threatInfo, Object data, ThreatActionCallback listener);
	public void setIntProperty(String name, int value);
	public void removeByKey(String key);
	public boolean handleThreat(String key, int reason);
	public void reset();
}
