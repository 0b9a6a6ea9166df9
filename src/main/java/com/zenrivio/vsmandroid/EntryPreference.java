package com.zenrivio.vsmandroid;

import android.content.Context;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.android.diagnostics.Log2;

/**
 * A settings row that opens a settings pane (a fragment class) in the given activity, showing an
 * indicator that it leads further.
 */
public class EntryPreference extends Preference {
    private String fragmentClass;
    private FragmentActivity activity;
    private int maxSummaryLines = 0;

    public EntryPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndicatorEnabled(true);
    }

    public EntryPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndicatorEnabled(true);
    }

    public void setFragmentClass(String fragmentClass) {
        this.fragmentClass = fragmentClass;
    }

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    public void setMaxSummaryLines(int lines) {
        maxSummaryLines = lines;
        notifyChanged();
    }

    /** The indicator is the row's widget ("›"); without it the row only shows its texts. */
    public void setIndicatorEnabled(boolean enabled) {
        setWidgetLayoutResource(enabled ? com.zenrivio.resources.R.layout.vsm_entry_indicator : 0);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        if (summary != null && maxSummaryLines > 0) {
            summary.setMaxLines(maxSummaryLines);
        }
    }

    @Override
    protected void onClick() {
        if (activity == null || fragmentClass == null) {
            return;
        }
        try {
            Fragment fragment = Fragment.instantiate(activity, fragmentClass);
            activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, fragmentClass)
                    .addToBackStack(fragmentClass).commitAllowingStateLoss();
        } catch (Exception e) {
            Log2.warn("EntryPreference", "open " + fragmentClass, e);
        }
    }
}
