/*
 * Shows threat alerts one at a time. showAlert posts work to a single-thread executor that puts
 * the threat at the front of a queue and then advances: threats that the threat manager removes
 * are dropped from the front, and the first one it keeps becomes current together with its app
 * reputation. A ThreatAlert is dispatched with a QueuedAlertCallback, and when that callback
 * reports back, onAlertFinished drops the finished threat and advances to the next one. The queue
 * and the current fields change only inside runnables run on that executor.
 */
package com.zenrivio.vsmandroid.alert;

import android.content.Context;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.cloudscan.mc20.CloudScanManager;
import com.zenrivio.cloudscan.mc20.ReputationResult;
import com.zenrivio.cloudscan.mc20.ScanResult2;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.vsm.sdk.VirusScanManager;
import com.zenrivio.vsm.sdk.VsmThreatMgr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

public class AlertManager {

    private static AlertManager instance;
    private Context context;
    protected int priority = 1;
    private final ArrayList<Threat> threatQueue = new ArrayList<Threat>();
    private Threat currentThreat;
    private ReputationResult currentReputation = null;
    private ThreatAlert currentAlert;
    /**
     * A single worker thread runs every queue change in turn, which is why the plain ArrayList and
     * the current fields need no locking.
     */
    private Executor executor = TaskExecutor.createThreadPool(1, "threat-alert");

    private AlertManager(Context context) {
        // Keeps the application context, so the singleton does not hold the caller's activity.
        this.context = context.getApplicationContext();
    }

    private static ReputationResult lookupReputation(Context ctx, Threat threat) {
        String type0 = threat.getContentType();
        ReputationResult reputation = null;

        // Only app threats get a reputation, taken from a stored cloud scan result; other content
        // types leave it null.
        if (type0.equals(ContentType.APP.getTypeString())) {
            CloudScanManager csm = CloudScanManager.getInstance(ctx);
            ScanResult2 sr = csm.getScanResultStore().getScanResult(threat.getObjectId(), 15);
            if (sr != null) {
                reputation = sr.reputation;
            }
        }

        return reputation;
    }

    public static synchronized AlertManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new AlertManager(ctx);
        }
        return instance;
    }

    // Newest threat goes to the front; older entries for the same object are dropped
    private void enqueue(Threat threat) {
        Iterator<Threat> iterator = threatQueue.iterator();
        while (iterator.hasNext()) {
            final Threat current = iterator.next();
            // A threat is dropped if it has the same object id or is equal. For example, queue
            // [A(id1), B(id2)] plus C(id1) becomes [C, B].
            if ((current != null && (current.getObjectId().equals(threat.getObjectId()) || current.equals(threat)))) {
                iterator.remove();
            }
        }
        threatQueue.add(0, threat);
    }

    private void post(Runnable r) {
        executor.execute(r);
    }

    private boolean advance() {
        Threat r = removeResolvedThreats(context);
        if (r != null) {
            ReputationResult reputation = lookupReputation(context, r);

            currentReputation = reputation;
            currentThreat = r;
            return true;
        }
        return false;
    }

    private boolean onAlertFinished(ThreatAlert alert, Threat finished) {
        // A callback from an alert that has since been replaced does not match currentAlert and is
        // ignored, so its threat stays queued.
        if (currentAlert == alert) {
            threatQueue.remove(finished);
            currentThreat = null;
            currentReputation = null;
            currentAlert = null;

            return advance();
        }
        return false;
    }

    // Drops queued threats from the front while the threat manager accepts them,
    // and returns the first threat kept in the queue, or null if none is left
    private Threat removeResolvedThreats(Context context) {
        VsmThreatMgr threatMgr = (VsmThreatMgr) VirusScanManager.getInstance(context).getManager("sdk:ThreatMgr");
        List<Threat> resolved = new ArrayList<Threat>();
        Threat first = null;

        // Example: with queue [A, B, C], if the manager removes A but refuses B, then A is
        // dropped, B is returned and C stays queued.
        for (int i = 0; i < threatQueue.size(); i++) {
            first = threatQueue.get(i);
            if (threatMgr.removeThreat(first)) {
                resolved.add(first);
                // Reset so that null is returned when every queued threat was accepted.
                first = null;
            } else {
                break;
            }
        }

        // Removed after the scan so the index loop above is not shifted while it runs.
        for (Threat r : resolved) {
            threatQueue.remove(r);
        }

        return first;
    }

    private boolean enqueueAndAdvance(Threat threat) {
        enqueue(threat);
        return advance();
    }

    public void showAlert(final Threat threat, final ThreatAlert.AlertListener listener) {
        if (threat == null) {
            return;
        }

        post(new Runnable() {
            @Override
            public void run() {
                // A new threat replaces currentAlert even while another alert is showing.
                if (enqueueAndAdvance(threat)) {
                    currentAlert = new ThreatAlert(context, currentThreat, currentReputation, listener);
                    currentAlert.dispatch(new QueuedAlertCallback(currentAlert));
                }
            }
        });
    }

    private class QueuedAlertCallback implements ThreatAlert.ThreatCallback {

        private ThreatAlert alert;

        private QueuedAlertCallback(ThreatAlert a) {
            this.alert = a;
        }

        @Override
        public void onThreat(final Threat threat) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (onAlertFinished(alert, threat)) {
                        // Follow-on alerts use the default listener, so the listener given to
                        // showAlert applies only to the first alert.
                        currentAlert = new ThreatAlert(context, currentThreat, currentReputation);
                        currentAlert.dispatch(new QueuedAlertCallback(currentAlert));
                    }
                }
            });
        }
    }
}
