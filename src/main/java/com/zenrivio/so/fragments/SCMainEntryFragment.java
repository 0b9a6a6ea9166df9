/*
 * Shows the storage-cleanup entry tile with the used-storage percentage, requires the
 * external-storage write permission, and reports a menu event when tapped. The permission flag is
 * set in onAttach and the permission list comes from getRequiredPermissions. The summary is
 * recomputed from StorageUsage on each resume while the feature is enabled. The primary action
 * sends the report first and then defers to the base class only when no batch optimization is
 * running.
 */
package com.zenrivio.so.fragments;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.sc.storage.StorageUsage;
import com.zenrivio.so.batch.BatchOptimizeManager;

public class SCMainEntryFragment extends FeatureFragment {
    private static final String TAG = "SCMainEntryFragment";
    TextView summaryView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Inherited flag, paired with getRequiredPermissions, which names WRITE_EXTERNAL_STORAGE.
        permissionRequired = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        Log2.debug(TAG, "onCreateView");

        // Looked up by the platform id android.R.id.summary; onResume writes the usage text into
        // it.
        summaryView = (TextView) v.findViewById(android.R.id.summary);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.debug(TAG, "onResume");

       if (isFeatureEnabled()) {
            Context context = getActivity();
            // Skipped when detached. StorageUsage.getUsedPercent is called afresh on every resume
            // and fills the so_sc_entry_summary format.
            if (context != null) {
                summaryView.setText(context.getString(ResourceIds.StringRes.so_sc_entry_summary, StorageUsage.getUsedPercent(context)));
            }
        }
    }

    @Override
    public boolean onPrimaryAction() {
        // Reported before the running check, so the event is sent even when the base action is
        // skipped and false is returned.
        reportStorageMenuEvent();
        boolean earlyexit = false;
        if (!BatchOptimizeManager.getInstance(getActivity()).isRunning()) {
            earlyexit = super.onPrimaryAction();
        }
        return earlyexit;
    }

    @Override
    public String[] getRequiredPermissions() {
        return new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    @Override
    public String getTitle() {
        // A fixed English string rather than a string resource.
        return "Storage Cleanup";
    }

    private void reportStorageMenuEvent() {
        if (getActivity() != null) {
            Context context = getActivity().getApplicationContext();

            ReportManager2 rm = new ReportManagerDelegate(context);
            if (rm.isAvailable2()) {
                // Sent unrounded, unlike the memory tile, which rounds down to tens; this event
                // also carries userInitiated.
                int percentage = StorageUsage.getUsedPercent(context);
                if (Log2.isLoggable(TAG, Log.DEBUG))
                    Log2.debug(TAG, "storage percent: " + percentage);

                Report r = ReportBuilder.create("event");
                r.putField("event", "peformance_menu_storage");
                r.putField("category", "Performance");
                r.putField("action", "Menu - Storage");
                r.putField("feature", "Performance");
                r.putField("screen", "Performance - Main Screen");
                r.putField("interactive", String.valueOf(true));
                r.putField("userInitiated", String.valueOf(true));
                r.putField("&cd19", String.valueOf(percentage));
                rm.report2(r);
            }
        }
    }
}
