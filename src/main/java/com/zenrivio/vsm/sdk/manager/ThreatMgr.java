package com.zenrivio.vsm.sdk.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zenrivio.cloudscan.mc20.CloudQuery;
import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanResult;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.scan.impl.AppScanObj;
import com.zenrivio.dsf.scan.impl.FileScanObj;
import com.zenrivio.dsf.threat.ActivityResultBroker;
import com.zenrivio.dsf.threat.ThreatManager;
import com.zenrivio.dsf.threat.quarantine.QuarantineManager;
import com.zenrivio.vsm.sdk.ScanModule;
import com.zenrivio.vsm.sdk.ScanQueue;
import com.zenrivio.vsm.sdk.ThreatStore;
import com.zenrivio.vsm.sdk.ThreatStoreImpl;
import com.zenrivio.vsm.sdk.VsmThreatMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's threat list over ThreatManager, and the actions on a threat: delete (a file or message
 * is deleted, an app's removal goes to the system), quarantine (an app is disabled), trust (an app
 * joins the trusted list, a file the ignore list).
 */
public class ThreatMgr extends ScanModule implements VsmThreatMgr {
    private static ThreatMgr instance = null;
    private final Context context;
    private final ThreatManager threats;
    private final List<ThreatHandlerEntry> handlers = new ArrayList<ThreatHandlerEntry>();
    private final List<ThreatListener> listeners = new ArrayList<ThreatListener>();
    private final List<CloudQuery> cloudQueries = new ArrayList<CloudQuery>();
    private final Map<String, Integer> properties = new HashMap<String, Integer>();

    private ThreatMgr(Context context) {
        this.context = context.getApplicationContext();
        threats = ThreatManager.getInstance(this.context);
    }

    public static synchronized ThreatMgr getInstance(Context context) {
        if (instance == null) {
            instance = new ThreatMgr(context);
        }
        return instance;
    }

    /**
     * A key as it is, or a package name made into its app key.
     */
    private static String keyOf(String id) {
        return (Threat.getContentTypeFromKey(id) != null) ? id
                : Threat.buildKey(ContentType.APP.getTypeString(), id);
    }

    @Override
    protected void onStop() {
    }

    @Override
    public synchronized void addThreatHandler(ThreatHandlerEntry entry) {
        handlers.add(entry);
    }

    @Override
    public synchronized void addThreatListener(ThreatListener listener) {
        listeners.add(listener);
    }

    @Override
    public void addEventCallback(ThreatEventCallback listener) {
        threats.addEventCallback(listener);
    }

    @Override
    public void removeEventCallback(ThreatEventCallback listener) {
        threats.removeEventCallback(listener);
    }

    @Override
    public List<Threat> getThreatsFor(String pkg) {
        return threats.getThreats(keyOf(pkg));
    }

    @Override
    public List<String> getThreatKeys() {
        return threats.getKeys();
    }

    @Override
    public boolean hasThreat(String pkg) {
        return threats.hasThreat(keyOf(pkg));
    }

    @Override
    public boolean scanItem(String pkg, ScanResult threat, Object data, boolean sdcard) {
        if (threat == null || !threat.hasThreats()) {
            return false;
        }
        for (Threat t : threat.getThreats()) {
            threats.reportThreat(t);
        }
        return true;
    }

    @Override
    public boolean putThreat(String key, String engineSourceId, Object data) {
        if (!(data instanceof Threat) || !keyOf(key).equals(((Threat) data).getKey())) {
            return false;
        }
        Threat t = (Threat) data;
        t.putMeta("ThreatMeta.Source", engineSourceId);
        threats.reportThreat(t);
        return true;
    }

    /**
     * True when the threat is gone: no longer listed, or its object no longer on the device (then
     * it is dropped from the list).
     */
    @Override
    public boolean removeThreat(Threat info) {
        if (!threats.hasThreat(info.getKey())) {
            return true;
        }
        if (objectExists(info)) {
            return false;
        }
        threats.resolveThreat(Threat.createForContent(info.getContentType(), info.getObjectId()), 0);
        return true;
    }

    private boolean objectExists(Threat t) {
        String type = t.getContentType();
        if (ContentType.APP.getTypeString().equals(type)) {
            try {
                context.getPackageManager().getPackageInfo(t.getObjectId(), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        if (ContentType.FILE.getTypeString().equals(type)) {
            return new java.io.File(t.getObjectId()).exists();
        }
        return true;
    }

    @Override
    public synchronized boolean submitCloudQuery(CloudQuery query) {
        return !cloudQueries.contains(query) && cloudQueries.add(query);
    }

    @Override
    public synchronized boolean removeCloudQuery(CloudQuery query) {
        return cloudQueries.remove(query);
    }

    @Override
    public int getCount() {
        return threats.getCount();
    }

    @Override
    public Threat getThreat(String key) {
        return threats.getThreat(keyOf(key));
    }

    /**
     * Lists a threat that was left standing after a scan (not removed by the threat policy).
     *
     * @param ignored true when found by a scheduled scan.
     */
    @Override
    public boolean setIgnored(boolean ignored, Threat info) {
        if (info == null) {
            return false;
        }
        info.putMeta("ThreatMeta.Scheduled", String.valueOf(ignored));
        threats.reportThreat(info);
        return true;
    }

    @Override
    public void performAction(String action, String id, Object data, ThreatActionCallback listener) {
        Threat t = getThreat(id);
        if (t == null) {
            String key = keyOf(id);
            t = Threat.createForContent(Threat.getContentTypeFromKey(key), Threat.getObjectIdFromKey(key));
        }
        performThreatAction(action, t, data, listener);
    }

    @Override
    public void performThreatAction(final String action, final Threat threat, Object data,
            final ThreatActionCallback listener) {
        boolean result = false;
        boolean app = ContentType.APP.getTypeString().equals(threat.getContentType());
        if (ActionType.Delete.getTypeString().equals(action)
                || ActionType.AsyncDelete.getTypeString().equals(action)) {
            if (app && data != null) {
                Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + threat.getObjectId()));
                ActivityResultBroker.getInstance().startActivityForResult(data, intent,
                        new ActivityResultBroker.ResultCallback() {
                            @Override
                            public void onResult(int resultCode, Intent result) {
                                boolean gone = removeThreat(threat);
                                if (listener != null) {
                                    listener.onActionResult(action, gone);
                                }
                            }
                        });
                return;
            }
            ScanObj obj = app ? new AppScanObj(context, threat.getObjectId())
                    : ContentType.FILE.getTypeString().equals(threat.getContentType())
                    ? new FileScanObj(threat.getObjectId()) : threat.getScanObj();
            result = obj.delete(data);
            if (result && !app) {
                threats.resolveThreat(threat, 0);
            }
        } else if (ActionType.Quarantine.getTypeString().equals(action) && app) {
            result = QuarantineManager.getInstance(context)
                    .quarantineApp(new QuarantineManager.QuarantineRecord(threat));
            if (result) {
                threats.resolveThreat(threat, 0);
            }
        } else if (ActionType.Trust.getTypeString().equals(action)) {
            if (app) {
                result = TrustedThreatMgr.getInstance(context)
                        .addEntry(new ScanQueue.QueueEntry(threat.getObjectId(), threat.getName()));
            } else {
                result = ThreatStoreImpl.getInstance(context).contains(new ThreatStore.ThreatRecord(threat));
            }
            if (result) {
                threats.resolveThreat(threat, 0);
            }
        }
        if (listener != null) {
            listener.onActionResult(action, result);
        }
    }

    @Override
    public synchronized void setIntProperty(String name, int value) {
        properties.put(name, value);
    }

    /**
     * Drops the event callbacks registered under the key.
     */
    @Override
    public void removeByKey(String key) {
        threats.removeEventCallbacks(key);
    }

    @Override
    public boolean handleThreat(String key, int reason) {
        return threats.resolveThreat(Threat.createForContent(Threat.getContentTypeFromKey(key),
                Threat.getObjectIdFromKey(key)), reason);
    }

    @Override
    public void reset() {
        threats.clear();
    }
}
