/*
 * Base for report channels that hold back delivery until init has run and a stored EULA-acceptance
 * flag is true, and that can pass each report through a ReportAdapter picked by report name before
 * handing it to the subclass's onReport2. Adapters arrive through addChild during inflation and
 * are keyed by their own name, with "*" as the fallback key. Until init runs, isAvailable is false
 * and report only logs. If the flag was false at init, isEulaAccepted reads it again on each
 * availability check and calls onEulaAccepted when it turns true.
 */
package com.zenrivio.report;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.inflater.Inflater;
import com.zenrivio.config.PreferenceUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class AdaptableReportChannel implements Inflater.Container<Object>, ReportChannel {
    protected final Context mContext;
    private volatile boolean mInitialized = false;
    private volatile boolean mIsLegal = false;
    private final Map<String, ReportAdapter> mAdapters = new HashMap<String, ReportAdapter>();

    public AdaptableReportChannel(Context context, AttributeSet attrs) {
        mContext = context.getApplicationContext();
    }

    @Override
    public void onFinishInflate() {}

    @Override
    public void addChild(Object item) {
        if (item instanceof ReportAdapter) {
            // A later adapter with the same name replaces the earlier one, and children that are
            // not adapters only produce the warning.
            mAdapters.put(
                ((ReportAdapter)item).getName(),
                (ReportAdapter)item
            );
        }
        else if (Log2.isLoggable("AdaptableReportChannel", Log.WARN)) {
            Log2.warn("AdaptableReportChannel", "addItem() doens't support " + item.getClass());
        }
    }

    @Override
    public boolean isAvailable() {
        return mInitialized && isEulaAccepted();
    }

    protected abstract void onReport2(Report report);

    @Override
    public final void report(Report report) {
        if (isAvailable()) {
            // With no adapters the report passes through unchanged. Once any adapter is
            // registered, a report whose name has neither its own adapter nor a "*" adapter is
            // dropped, and so is one that the adapter turns into null.
            if (mAdapters.isEmpty()) {
                onReport2(report);
            }
            else {
                final ReportAdapter adapter = findAdapter(report);
                if (adapter != null) {
                    final Report adapted = adapter.adapt(report);
                    if (adapted != null) {
                        onReport2(adapted);
                    }
                }
            }
        }
        else if (Log2.isLoggable("AdaptableReportChannel", Log.DEBUG)) {
            Log2.debug(
                "AdaptableReportChannel",
                this.getClass().getCanonicalName() + " is not available yet, aborted " + report
            );
        }
    }

    protected final ReportAdapter findAdapter(Report report) {
        final ReportAdapter adapter = mAdapters.get(report.getName());
        // An exact name match wins. For example, with adapters {"screen", "*"}, a report named
        // "screen" goes to the first and one named "app" goes to the "*" adapter.
        return (adapter == null) ? mAdapters.get("*") : adapter;
    }

    @Override
    public void init() {
        final Context context = mContext;
        mIsLegal = PreferenceUtils.getBoolean(context, "user_accepted_eula");
        mInitialized = true;
        if (mIsLegal) {
            onEulaAccepted();
        }
    }

    protected final boolean isEulaAccepted() {
        // Only a false flag is read again, so once acceptance is seen it stays true for this
        // instance and a later preference change back to false is not picked up.
        if (!mIsLegal) {
            final Context context = mContext;
            mIsLegal = PreferenceUtils.getBoolean(context, "user_accepted_eula");
            if (mIsLegal) {
                onEulaAccepted();
            }
        }

        return mIsLegal;
    }

    /**
     * Hook for subclasses, called from init or isEulaAccepted on whichever thread sees the flag
     * become true.
     */
    protected void onEulaAccepted() {}
}
