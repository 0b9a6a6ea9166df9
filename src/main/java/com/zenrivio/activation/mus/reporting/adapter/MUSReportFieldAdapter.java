package com.zenrivio.activation.mus.reporting.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;

import com.zenrivio.report.Report;

import java.util.HashMap;
import java.util.Map;

/**
 * Applies a value adaption to a field within a report.
 * 
 */
public class MUSReportFieldAdapter {

	/** conversion type */
	private final Operation operation;

	/** the source field name */
	private final String reportName;

	/** the target field name */
	private final String name;

	/** the field mapping spec, also used as value when no mapping is found */
	private final String defaultValue;

	private final Map<String, String> fieldMap;

	/**
	 * create report's field adapter
	 * apply formatted value adaption to a field within a report.
	 * @param attrs attribute sets
	 * @param context the context
	 */
	public MUSReportFieldAdapter(final Context context, final AttributeSet attrs) {
		// read operation first
		operation = Operation.fromName(attrs.getAttributeValue(null, "operation"));

		// for name, check if we have 'from' and 'to' parts.
		Pair<String, String> names = parseNamePair(attrs.getAttributeValue(null, "name"));

		this.name = names.first;
		// With name="to:from", the value is read from field "from" and written to "to". A plain
		// name uses the same field for both.
		this.reportName = !TextUtils.isEmpty(names.second) ? names.second : names.first;

		this.defaultValue = attrs.getAttributeValue(null, "field");

		final Map<String, String> fieldMap = new HashMap<String, String>();
		// The 'field' attribute is required, because it is split here. For example,
		// "1:low,*:other" maps "1" to "low" and any other value to "other". Entries without ':'
		// add no mapping.
		for (String fieldSpec : this.defaultValue.split(",")) {
			names = parseNamePair(fieldSpec);
			if (names.second != null) {
				fieldMap.put(names.first, names.second);
			}
		}

		this.fieldMap = fieldMap;

	}

	private String lookupValue(final String fromValue) {
		// Tries an exact match first, then "*". Returns null when neither exists. A null input
		// always goes to "*".
		return (fromValue != null ? fieldMap.get(fromValue) : null) == null ? fieldMap
				.get("*") : fieldMap.get(fromValue);
	}

	private static Pair<String, String> parseNamePair(final String fieldSpec) {
		String[] names = fieldSpec.split(":");

		String from = names[0].trim();
		String to = names.length > 1 ? names[1].trim() : null;

		return new Pair<String, String>(from, to);
	}

	private void includeField(final Report report) {
		final String val = lookupValue(report.getField(reportName));
		// If no mapping is found, the whole 'field' spec string is written as the value.
		report.setField(name, TextUtils.isEmpty(val) ? this.defaultValue
				: val);
	}

	private void replaceField(final Report report) {
        // Reads and writes the same target name and ignores the source name. An unmapped value
        // with no "*" entry sets the field to null.
        final String val = lookupValue(report.getField(name));
        report.setField(name, val);
	}

	/**
	 * @param report Report
	 */
	public void apply(final Report report) {

		// Operation must be one of replace, include or enum, because fromName returns null for
		// anything else.
		switch (this.operation) {
			case Replace:
				replaceField(report);
				break;

			case Include:
				includeField(report);
				break;
            case Enum:
            	replaceField(report);
				break;
			default:
				break;
		}
	}

	private enum Operation {
		Replace("replace"), Include("include"), Enum ("enum");

		private String mOperationName;

		Operation(final String name) {
			mOperationName = name;
		}

		/**
		 * Case-sensitive match on the lowercase names.
		 */
		public static Operation fromName(final String name) {
			Operation result = null;
			for (Operation oper : ALL) {
				if (oper.getName().equals(name)) {
					result = oper;
					break;
				}
			}

			return result;
		}

		private String getName() {
			return mOperationName;
		}

		private static final Operation[] ALL = Operation.values();
	}
}
