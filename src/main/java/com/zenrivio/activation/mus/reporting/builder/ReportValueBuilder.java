/*
 * Converts a Report into a MUSReport. It writes a time field first and then each report field as a
 * string, storing empty values as "-".
 */
package com.zenrivio.activation.mus.reporting.builder;

import android.text.TextUtils;

import com.zenrivio.activation.mus.reporting.MUSReport;
import com.zenrivio.report.Report;

import java.util.Collection;
import java.util.Map;

/**
 * Class responsible for building MUSReport from Report
 * 
 */
public class ReportValueBuilder {

	private int time;
	private Report report;

	/**
	 * UTC time
	 * @param value report
	 */
	public ReportValueBuilder(final Report value) {
		report = value;
		// Seconds since the epoch, taken once, so every build from this builder carries the same
		// time. For example, 5,999 ms becomes 5.
		time = (int) (System.currentTimeMillis() / 1000);
	}

	private void addField(final MUSReport usValue, final String name, final String value) {
		usValue.putStringField(name, (TextUtils.isEmpty(value) ? "-" : value));
	}

	/**
	 * @return get mapped value
	 */
	public MUSReport build() {
		MUSReport val = new MUSReport();
		final Collection<Map.Entry<String, String>> fields = report.getFields();

		addField(val, "time", String.valueOf(time));

		// These fields are written after time, so a report field named time replaces the builder's
		// value.
		for (Map.Entry<String, String> field : fields) {
			addField(val, field.getKey(), field.getValue());
		}

		return val;
	}

	@Override
	public String toString() {
		return "MUSReportValueBuilder=" + this.build().toString();
	}

}
