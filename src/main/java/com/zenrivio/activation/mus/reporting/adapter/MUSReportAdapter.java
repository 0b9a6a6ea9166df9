package com.zenrivio.activation.mus.reporting.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.diagnostics.Tracer;
import com.zenrivio.android.inflater.Inflater;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Report adapter configured by its 'constraint', 'parent' and 'child'
 * attributes, holding child adapters and field adapters.
 * 
 */
public class MUSReportAdapter extends ReportAdapter implements Inflater.Container<Object> {

	private static final String TAG = MUSReportAdapter.class.getSimpleName();

	/**
	 * create report adapter from TAG attribute settings
	 * 
	 * @param context
	 *            used to create its fields during adapt.
	 * @param attrs
	 *            {@link AttributeSet} containing the 'constraint', 'parent' and
	 *            'child' attributes.
	 */
	public MUSReportAdapter(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		String constraint, parent, child;

		constraint = attrs.getAttributeValue(null, "constraint");
		parent = attrs.getAttributeValue(null, "parent");
		child = attrs.getAttributeValue(null, "child");

		List<Constraint> constraints = null;
		// This code adds ability to provide constraint's value as a list of
		// key/vals separated via "," character e.g.
		// constraint="cmd:1,url:www,scanobj:2"
		if (!TextUtils.isEmpty(constraint)) {
			constraints = new ArrayList<Constraint>();
			// For example, "cmd:1,!url" gives an Equal test of cmd against "1" and a KeyNotPresent
			// test on url.
			final String[] constraintList = constraint.split(",");

			for (String consStr : constraintList) {
				constraints.add(parseSpec(consStr));
			}
		}

		// Without a 'child' attribute, the child is chosen by the field named after this adapter.
		this.childKey = (TextUtils.isEmpty(child) ? getName() : child);
		
		// Only a case-insensitive "true" makes this a parent. A missing attribute or any other
		// value means false.
		this.parentFlag = "true".equalsIgnoreCase(parent);
		
		this.constraints = constraints;

	}

	/**
	 * Parses one constraint: "key" means KeyPresent, "!key" means KeyNotPresent, "key:val" means
	 * Equal (the default) and "key:!val" means NotEqual. Keys and values are trimmed. A value
	 * after "!key" and anything after a second ':' are ignored.
	 */
	private static Constraint parseSpec(String consStr) {
		final String EXCLA = "!";
		final Constraint ret = new Constraint();
		String[] parts = consStr.split(":");

		String key = parts[0].trim();
		if (key.startsWith(EXCLA)) {
			ret.operation = Constraint.Operation.KeyNotPresent;
			ret.key = key.substring(EXCLA.length()).trim();
		} else {
			ret.key = key;

			if (1 == parts.length) {
				ret.operation = Constraint.Operation.KeyPresent;
			} else {
				String value = parts.length > 1 ? parts[1].trim() : null;
				ret.value = value;

				if (value != null && value.startsWith(EXCLA)) {
					ret.value = value.substring(EXCLA.length()).trim();
					ret.operation = Constraint.Operation.NotEqual;
				}
			}
		}

		return ret;
	}

	private void applyFieldAdapters(final Report report) {
	    for (MUSReportFieldAdapter adapter : fieldAdapters) {
			adapter.apply(report);
		}
	}

	/**
	 * Looks up the child named by the report's childKey value and falls back to the child named
	 * "*". A missing field gives a null name, which HashMap accepts as a lookup key.
	 */
	private MUSReportAdapter findChildAdapter(final Report report) {
		String name = report.getField(childKey);
	    MUSReportAdapter ret = childAdapters.get(name);
		if (null == ret) {
			ret = childAdapters.get("*");
		}

		return ret;
	}

	/**
	 * All constraints must hold, and checking stops at the first failure. Having no constraints
	 * matches every report. Equal and NotEqual ignore case, and a missing field counts as not
	 * equal to any value.
	 */
	private boolean matchesConstraints(final Report report) {

		boolean result = true;

		if (this.constraints != null) {
			for (Constraint c : this.constraints) {
				final String actualValue = report.getField(c.key);

				switch (c.operation) {
				    case Equal:
					    result = c.value.equalsIgnoreCase(actualValue);
					    break;

				    case NotEqual:
					    result = !c.value.equalsIgnoreCase(actualValue);
					    break;

				    case KeyPresent:
					    result = (actualValue != null);
					    break;

				    case KeyNotPresent:
					    result = (actualValue == null);
					    break;
				}

				if (!result)
					break;
			}
		}

		return result;
	}

	/**
	 * add MUSReportAdapter or MUSReportFieldAdapter to its list
	 * 
	 * @see Inflater.Container#addChild(Object)
	 */
	@Override
	public void addChild(final Object item) {
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "addItem is called" + item);
		}

		if (item instanceof MUSReportAdapter) {
			MUSReportAdapter child = (MUSReportAdapter) item;
			// A later child with the same name replaces the earlier one. Items of other types are
			// ignored.
			childAdapters.put(child.getName(), child);
		} else if (item instanceof MUSReportFieldAdapter) {
			MUSReportFieldAdapter field = (MUSReportFieldAdapter) item;
			fieldAdapters.add(field);
		}
	}

	/**
	 * @see Inflater.Container#onFinishInflate()
	 */
	@Override
	public void onFinishInflate() {
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "onFinishInflate is called");
		}
	}

	@Override
	protected boolean accepts(final Report report) {
		// Constraints are checked only after the base adapter accepts the report.
		return super.accepts(report) && this.matchesConstraints(report);
	}

	@Override
	public Report adapt(final Report report) {
		// Returns null when the base adapter rejects the report, when the matching child rejects it,
		// or when no child matches and this adapter is a parent.
		Report target = null;
		final Report newReport = super.adapt(report);
		if (newReport != null) {
			final MUSReportAdapter child = findChildAdapter(newReport);
			if (null == child) {
				if (!parentFlag) {
					target = createReport(newReport);
					applyFieldAdapters(target);
				}
			} else {
				// The new report takes the child's name, is adapted by the child, and then this
				// adapter's field adapters run on the child's result.
				target = createReport(newReport);
				target.setName(child.getName());
				target = child.adapt(target);
				if (target != null) {
					applyFieldAdapters(target);
				}
			}
		}
		return target;

	}

	/** flag showing that this report is parent which can have multiple child */
	private final boolean parentFlag;

	/** a child can have additional key like "cmd" e.g. cmd=remove_dir */
	private final String childKey;

	/**
	 * hold the child adapters
	 */
	private final Map<String, MUSReportAdapter> childAdapters = new HashMap<String, MUSReportAdapter>();
	
	/**
	 * report fields
	 */
	private final List<MUSReportFieldAdapter> fieldAdapters = new ArrayList<MUSReportFieldAdapter>();

	/** key value pair */
	private final List<Constraint> constraints;

	private static class Constraint {
		String key;
		String value;
		Operation operation = Operation.Equal;

		enum Operation {
			Equal, NotEqual, KeyPresent, KeyNotPresent
		}
	}

}
