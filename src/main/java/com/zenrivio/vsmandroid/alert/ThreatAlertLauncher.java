/*
 * Opens AlertDetails from a given activity when an alert is dispatched. It sends the same threat,
 * reputation and callback extras as the default listener, plus the is_show_ignore_file flag, and
 * if starting fails it reports the threat back through the callback.
 */
package com.zenrivio.vsmandroid.alert;

import android.app.Activity;
import android.content.Intent;

import com.zenrivio.android.utils.RuntimeRepository;
import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.cloudscan.mc20.ReputationResult;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.vsmandroid.AlertDetails;

public class ThreatAlertLauncher implements ThreatAlert.AlertListener {

    private Activity activity;
    private boolean showIgnoreFile;
    /**
     * Decides only whether CLEAR_TOP is added; NEW_TASK is always set. The two-argument
     * constructor passes true, so both flags are used.
     */
    private boolean newTask;

    public ThreatAlertLauncher(Activity ctx, boolean showIgnoreFile) {
        this(ctx, showIgnoreFile, true);
    }

    public ThreatAlertLauncher(Activity ctx, boolean showIgnoreFile, boolean newTask) {
        activity = ctx;
        this.showIgnoreFile = showIgnoreFile;
        this.newTask = newTask;
    }

    @Override
    public void onAlert(ThreatAlert alert, ThreatAlert.ThreatCallback callback) {
        // For a null alert nothing is started and the callback is never called.
        if (alert == null) {
            return;
        }

        Intent i = GuideIntentFactory.createIntent(activity, AlertDetails.class);

        Threat threat = alert.getThreat();
        if (threat != null) {
            i.putExtra("alert_threat", RuntimeRepository.getInstance().add2(threat));
        }

        ReputationResult reputation = alert.getReputation();
        if (reputation != null) {
            i.putExtra("alert_threat_reputation", RuntimeRepository.getInstance().add2(reputation));
        }

        if (callback != null) {
            i.putExtra("alert_threat_listener", RuntimeRepository.getInstance().add2(callback));
        }

        i.putExtra("is_show_ignore_file", showIgnoreFile);

        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (newTask) {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        try {
            activity.startActivity(i);
        } catch (Exception e) {
            // Completing through the callback keeps a waiting alert queue from stalling when the
            // activity cannot start.
            if (callback != null) {
                callback.onThreat(alert.getThreat());
            }
        }
    }
}
