/*
 * Builds a strict "inst" report for the app from StateManager's engagement count and time plus the
 * engine's content version, for the report framework to collect.
 */
package com.quavevex.suite;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.mcs.engine.EngineUpdateManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.StrictReport;
import com.zenrivio.report.xml.ReportProvider;
import com.zenrivio.wsstorage.StateManager;

public class MMSInstrumentationReportProvider implements ReportProvider {

	private final Context context;

	public MMSInstrumentationReportProvider(final Context context,final AttributeSet attrs) {
		// Keeps the application context because createReport may run long after construction.
		this.context = context.getApplicationContext();
	}
	
	@Override
	public Report createReport() {
		Report report = new StrictReport("inst"); //$NON-NLS$
		report.addField("appid", "MMS"); //$NON-NLS$
		StateManager stateMgr = StateManager.getInstance(this.context);
		long totalEngagedCount = stateMgr.getEngagementCount();
		long lastEngagedDate = stateMgr.getEngagementTime();
		report.addField("total_engaged_count", Long.toString(totalEngagedCount) ); //$NON-NLS$
		// Example: an engagement time of 0 or less leaves out last_engaged_date, so the report
		// carries only appid, total_engaged_count and content_version.
		if ( lastEngagedDate > 0 )
			report.addField("last_engaged_date", Long.toString(lastEngagedDate) ); //$NON-NLS$
		report.addField("content_version", EngineUpdateManager.getInstance().getEngineVersion() ); //$NON-NLS$
		return report;
	}

}
