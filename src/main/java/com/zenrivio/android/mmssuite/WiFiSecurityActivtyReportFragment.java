/*
 * Fills a security-report tile with the Wi-Fi title and a green summary built from the detected
 * Wi-Fi issue count and the protected data counter. onResume posts to a shared handler, which asks
 * the activity to run updateRunnable on the UI thread. A change to the "WiFiprotection" preference
 * triggers the same refresh. A tap opens the main screen through an intent action when the feature
 * is enabled.
 */
package com.zenrivio.android.mmssuite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.datausage.ProtectedDataCounter;
import com.zenrivio.fragment.toolkit.SecurityReportEntryFragment;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.StateManager;

public class WiFiSecurityActivtyReportFragment extends SecurityReportEntryFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private final String tag = WiFiSecurityActivtyReportFragment.class.getSimpleName();
    /**
     * Handler from TaskExecutor; each refresh passes through it and then returns to the UI thread
     * through runOnUiThread.
     */
    private final Handler handler = TaskExecutor.getHandler();

    /**
     * A single reusable runnable, so every refresh posts the same object.
     */
    protected final Runnable updateRunnable = new Runnable() {
        public void run() {
            updateReport();
        }
    };
    
    @Override
    public boolean onPrimaryAction() {
        Activity activity = getActivity();
        
        if(activity != null && isFeatureEnabled()) {
            Intent intent = new Intent("mcafee.intent.action.main.sa");
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        }
        // Returns true in every case, consuming the action even when detached or when the feature
        // is disabled.
        return true;
    }

    private void updateReport() {
        Activity root = getActivity();
        if (root != null) {
            Spanned rightTitle = Html.fromHtml(root.getString(ResourceIds.StringRes.mms_wifi_main_title));
            setTitle(rightTitle);
            StateManager stateManager = StateManager.getInstance(root);
            long threatBlocked = stateManager.getWifiIssueDetected();
            long cleanedByte = ProtectedDataCounter.getInstance().getProtectedBytes();
            String cleanedSize = ProtectedDataCounter.getInstance().getProtectedSize();
            String blockedInfo = null;
            String cleanedInfo = null;
            Spanned summary = null;
            boolean update = false;

            // Any protected byte at all adds the line, which uses the formatted size string
            // instead of the raw count.
            if (cleanedByte >= 1) {
                cleanedInfo = root.getString(ResourceIds.StringRes.mms_wifi_protectedByte, cleanedSize);
            }

            // For example, 2 or more picks the plural text, 1 the singular text, and 0 or below
            // leaves blockedInfo null.
            if (threatBlocked > 1) {
                blockedInfo = root.getString(ResourceIds.StringRes.mms_wifi_substring_plural, threatBlocked);
            } else if (threatBlocked == 1) {
                blockedInfo = root.getString(ResourceIds.StringRes.mms_wifi_substring_singular, threatBlocked);
            }

            // With both counts present the summary has two lines, blocked issues first and then
            // protected data.
            if(threatBlocked >= 1 && cleanedByte >= 1) {
                // The mask drops the alpha byte so %06X prints exactly six hex digits; for example
                // 0xFF00AA00 becomes "#00AA00".
                int color = root.getResources().getColor(ResourceIds.ColorRes.renewal_green) & 0xFFFFFF;
                summary = Html.fromHtml(
                        String.format("<font color=\"#%06X\">%s<br/>%s</font>", color, blockedInfo, cleanedInfo));
                update = true;
            } else if((cleanedByte >= 1) ){
                int color = root.getResources().getColor(ResourceIds.ColorRes.renewal_green) & 0xFFFFFF;
                summary = Html.fromHtml(String.format("<font color=\"#%06X\">%s</font>", color, cleanedInfo));
                update = true;
            } else if((threatBlocked >= 1)) {
                int color = root.getResources().getColor(ResourceIds.ColorRes.renewal_green) & 0xFFFFFF;
                summary = Html.fromHtml(String.format("<font color=\"#%06X\">%s</font>", color, blockedInfo));
                update = true;
            }

            // When both counts are zero the summary is left untouched and keeps whatever text it
            // had.
            if (update) {
                setSummary(summary);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.post(new Runnable() {
            public void run() {
                refreshOnUiThread();
            }
        });

        Log2.debug(tag, "Activity Report onResume");
    }

    protected void refreshOnUiThread() {
        Activity root = getActivity();
        // Skips the refresh when detached or when the view is unavailable, since updateReport sets
        // the title and summary.
        if (root != null && isViewAvailable()) {
            root.runOnUiThread(updateRunnable);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ((getActivity() != null) && "WiFiprotection".equals(key)) {
            refreshOnUiThread();
        }
    }
}
