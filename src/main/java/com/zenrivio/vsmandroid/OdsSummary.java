package com.zenrivio.vsmandroid;

import android.content.Context;
import android.widget.Toast;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.dsf.scan.core.ScanResult;
import com.zenrivio.dsf.scan.core.ScanState;
import com.zenrivio.resources.R;

import java.util.List;

/**
 * The summary shown when an in-app (manual) scan ends: how it ended and how many threats it found.
 */
public class OdsSummary {
    public static void showSummary(final Context context, List<ScanResult> results, ScanState state, int result) {
        int threats = 0;
        if (results != null) {
            for (ScanResult r : results) {
                if (r != null && r.getThreats() != null) {
                    threats += r.getThreats().length;
                }
            }
        }
        // result 6: finished, 4: stopped, anything else failed.
        int head = (result == 6) ? R.string.vsm_str_scan_result_completed
                : (result == 4) ? R.string.vsm_str_scan_result_canceled : R.string.vsm_str_scan_result_failed;
        final String text = context.getString(head) + " "
                + context.getResources().getQuantityString(R.plurals.vsm_ods_summary_threats, threats, threats);
        UiThread.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
