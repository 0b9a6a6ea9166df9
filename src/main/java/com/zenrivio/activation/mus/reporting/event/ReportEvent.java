/*
 * Event whose event_data is whatever report.getData returns, read again on each toString call;
 * BaseEvent then adds its common fields to that returned object.
 */
package com.zenrivio.activation.mus.reporting.event;

import android.content.Context;

import com.zenrivio.activation.mus.reporting.MUSReport;

import org.json.JSONObject;

public class ReportEvent extends BaseEvent {
	private MUSReport report;

	public ReportEvent(Context context,MUSReport report, String applicationId, String eventType) {
		super(context, applicationId, eventType);
		this.report = report;
	}

	@Override
	protected JSONObject getEventData() {
		return report.getData();
	}
	
}
