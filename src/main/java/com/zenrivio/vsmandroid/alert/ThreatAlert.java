/*
 * Pairs a threat and its reputation with an AlertListener, and dispatch passes the alert together
 * with a completion callback to that listener. The default listener opens AlertDetails, passing
 * the threat, the reputation and the callback as values that RuntimeRepository returns. If the
 * activity cannot be started, it reports the threat to the callback at once, so a queue waiting on
 * it can move on.
 */
package com.zenrivio.vsmandroid.alert;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.utils.RuntimeRepository;
import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.cloudscan.mc20.ReputationResult;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.vsmandroid.AlertDetails;

public class ThreatAlert {

    private final Context context;
    private final Threat threat;
    private final ReputationResult reputation;
    private final AlertListener listener;

    public ThreatAlert(Context context, Threat threat, ReputationResult reputation) {
        this.context = context;
        this.threat = threat;
        this.reputation = reputation;
        // Without an explicit listener the alert opens AlertDetails through DefaultAlertListener.
        this.listener = new DefaultAlertListener();
    }

    public ThreatAlert(Context context, Threat threat, ReputationResult reputation,
                       AlertListener listener) {
        this.context = context;
        this.threat = threat;
        this.reputation = reputation;
        // A null listener is swapped for the default one, so dispatch still shows something.
        if (listener == null) {
            this.listener = new DefaultAlertListener();
        }
        else
          this.listener = listener;
    }

    public Threat getThreat() {
        return threat;
    }

    public void dispatch(ThreatCallback callback) {
        if (this.listener != null) {
            this.listener.onAlert(this, callback);
        }
    }

    public ReputationResult getReputation() {
        return this.reputation;
    }

    public class DefaultAlertListener implements AlertListener {
        @Override
        public void onAlert(ThreatAlert alert, ThreatCallback callback) {
            Intent i = GuideIntentFactory.createIntent(context, AlertDetails.class);

            Threat threat = alert.getThreat();
            if (threat != null) {
                // The threat is registered with RuntimeRepository, and only the value that add2
                // returns travels in the intent.
                i.putExtra("alert_threat", RuntimeRepository.getInstance().add2(threat));
            }

            ReputationResult reputation = alert.getReputation();
            if (reputation != null) {
                i.putExtra("alert_threat_reputation", RuntimeRepository.getInstance().add2(reputation));
            }

            if (callback != null) {
                i.putExtra("alert_threat_listener", RuntimeRepository.getInstance().add2(callback));
            }

            try {
                // NEW_TASK is needed because the context may be the application context, as
                // AlertManager passes, and not an activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
            } catch (Exception e) {
                // Reports the threat as finished, so AlertManager's onAlertFinished runs and the
                // next queued threat is shown.
                if (callback != null) {
                    callback.onThreat(getThreat());
                }
            }
        }
    }

    public interface AlertListener {
        public void onAlert(ThreatAlert alert, ThreatCallback callback);
    }

    public interface ThreatCallback {
        public void onThreat(Threat threat);
    }
}
