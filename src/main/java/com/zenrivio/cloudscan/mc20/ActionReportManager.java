/*
 * A single shared reporter that fills in package details for action reports and passes them to
 * ActionReportSender. All of this is gated by an enabled flag read from the inherited settings.
 * Construction schedules reporting when that flag is on. setEnabled schedules or cancels to match
 * a change and then stores the new value.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

import java.util.List;

/**
 * Collects app information for action reports and sends them.
 */

public class ActionReportManager extends ReportScheduler {
	private static ActionReportManager instance = null;
	private ActionReportManager(Context context) {
		super(context);
		initState();
	}
	
	/**
	 * The first context creates the instance; later contexts are only checked for null.
	 */
	public static synchronized ActionReportManager getInstance(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context is null !");
		}
		if (instance == null) {
			instance = new ActionReportManager(context);
		}
		return instance;
	}
	
	private void initState(){
		boolean needTrigger = createTrigger();
		if(needTrigger){
			scheduleReport();
		}
	}
	
	public void setEnabled(boolean enabled) {
		synchronized(lock){
			// Schedules or cancels only when the state actually changes. The nested createTrigger
			// calls re-enter the same monitor, which Java allows.
			if(null!=context && null!=settings){
				if(enabled){
					if(!createTrigger()){
						scheduleReport();
					}
				}else{
					if(createTrigger()){
						cancelReport();
					}
				}
				settings.setEnabled(enabled);
			}
		}
	}
	
	public boolean createTrigger() {
		synchronized(lock){
			// With no context or no settings this reports enabled, so initState then schedules.
			if(context==null||settings==null){
				return true;
			}else{
				return settings.isEnabled(true);
			}
		}
	}

	public boolean reportActions(List<ActionReport> reports) {
		if(null==context || null==reports || reports.size()<=0){
			return false;
		}
		if(!createTrigger()){
			return false;
		}
		PackageManager packageMgr = context.getPackageManager();
		AppInfoCollector collector = AppInfoCollector.getInstance(context);
		try {
			collector.open();
			for (ActionReport actionReport : reports) {
				// Only reports with no signature are filled in. A failed package lookup is logged
				// and leaves versionCode and hash unset.
				if (actionReport.signature == null) {
					actionReport.signature = collector.getSignature(actionReport.packageName);
					try{
						PackageInfo packageInfo = packageMgr.getPackageInfo(
								actionReport.packageName, 0);
						actionReport.versionCode = packageInfo.versionCode;
						actionReport.hash = collector.getFileHash(packageInfo.applicationInfo.sourceDir);
					}catch (PackageManager.NameNotFoundException e) {
						Log2.info("ActionReportManager", "get app information failed.", e);
					}catch(Exception e){
						Log2.info("ActionReportManager","get app information failed.",e);
					}
				}
			}
		} finally {
			collector.close();
		}
		ActionReportSender sender = ActionReportSender.getInstance(context);
		long retCode = sender.send(reports);
		
		if(Log2.isLoggable("ActionReportManager", Log.DEBUG)){
			Log2.debug("ActionReportManager","reportAction size = "+ reports.size());
		}
		// A send code of zero or more counts as success, so 0 gives true and -1 gives false.
		return retCode>=0;
	}

	public void pickRandomDelay() {
		if(null==context || !createTrigger()){
			return;
		}
		if (isNetworkAllowed()) {
			// Sync requires enabled reporting, the inherited isNetworkAllowed check, and
			// settings.isNetworkAllowed(false) all to hold.
			if(null!=settings && settings.isNetworkAllowed(false)){
				CloudReportSync.sync(context);
			}
		}
		Log2.debug("ActionReportManager", "onNetworkChanged ");
	}
}
