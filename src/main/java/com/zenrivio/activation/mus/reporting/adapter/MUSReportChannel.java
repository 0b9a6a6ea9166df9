package com.zenrivio.activation.mus.reporting.adapter;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.activation.mus.reporting.MUSReportManager;
import com.zenrivio.android.inflater.Inflater;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportChannel;

/**
 * 
 * @see Inflater.Container
 * @see ReportChannel
 */
public class MUSReportChannel implements Inflater.Container<Object>, ReportChannel {
	
	/** context */
	private final Context appContext;

	/**
	 * @param context valid context
	 * @param attrs AttributeSet
	 */
	public MUSReportChannel(final Context context, final AttributeSet attrs) {
		// Only the application context is kept, so the channel does not hold an Activity alive.
		this.appContext = context.getApplicationContext();
	}

	/** add item to the MUSReportManager. */
	@Override
	public void addChild(final Object item) {
		// Every method delegates to the single MUSReportManager, so all channels share its items
		// and its state.
		MUSReportManager.getInstance(appContext).addChild(item);
	}

	/** @return true, if it's available */
	@Override
	public boolean isAvailable() {
		return MUSReportManager.getInstance(appContext).isAvailable();
	}

	/** report the corresponding event of this report */
	@Override
	public void report(final Report value) {
		MUSReportManager.getInstance(appContext).report(value);
	}

	/** init */
	@Override
	public void init() {
		MUSReportManager.getInstance(appContext).init();
	}

	/**
	 * @see Inflater.Container#onFinishInflate()
	 */
	@Override
	public void onFinishInflate() {
		MUSReportManager.getInstance(appContext).onFinishInflate();
	}
}
