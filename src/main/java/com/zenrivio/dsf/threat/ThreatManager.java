package com.zenrivio.dsf.threat;

import android.content.Context;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.dsf.scan.core.Threat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The threats outstanding on the device, kept in ThreatDatabase across restarts. Threats are
 * grouped by key ("app://com.example"); an object can hold several threats, one per threat name.
 */
public class ThreatManager {
    private static final String TAG = "ThreatManager";
    private static ThreatManager instance = null;

    public interface EventCallback {
        void onThreatAdded(Threat threat);

        void onThreatReplaced(Threat oldThreat, Threat newThreat);

        void onThreatRemoved(Threat threat);

        /**
         * The keys the callback is registered under (VsmThreatMgr.removeByKey); null for none.
         */
        default List<String> getKeys() {
            return null;
        }

        /**
         * The content types whose threats the callback is told of; null for all.
         */
        default List<String> getContentTypes() {
            return null;
        }
    }

    public interface ActionCallback {
        void onActionResult(String action, boolean result);
    }

    private final ThreatDatabase database;
    private final Map<String, List<ThreatDatabase.ThreatRecord>> threats =
            new LinkedHashMap<String, List<ThreatDatabase.ThreatRecord>>();
    private final List<EventCallback> callbacks = new CopyOnWriteArrayList<EventCallback>();

    private ThreatManager(Context context) {
        database = new ThreatDatabase(context);
        database.openCursor();
        try {
            while (database.hasNext()) {
                ThreatDatabase.ThreatRecord r = database.next();
                recordsOf(r.threat.getKey()).add(r);
            }
        } finally {
            database.closeCursor();
        }
    }

    public static synchronized ThreatManager getInstance(Context context) {
        if (instance == null) {
            instance = new ThreatManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The instance made by getInstance(Context), or null before that.
     */
    public static synchronized ThreatManager getInstance() {
        return instance;
    }

    private List<ThreatDatabase.ThreatRecord> recordsOf(String key) {
        List<ThreatDatabase.ThreatRecord> list = threats.get(key);
        if (list == null) {
            list = new ArrayList<ThreatDatabase.ThreatRecord>();
            threats.put(key, list);
        }
        return list;
    }

    private static boolean sameName(Threat a, Threat b) {
        return String.valueOf(a.getName()).equals(String.valueOf(b.getName()));
    }

    public void addEventCallback(EventCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeEventCallback(EventCallback callback) {
        callbacks.remove(callback);
    }

    public void removeEventCallbacks(String key) {
        for (EventCallback c : callbacks) {
            List<String> keys = c.getKeys();
            if (keys != null && keys.contains(key)) {
                callbacks.remove(c);
            }
        }
    }

    public synchronized boolean contains(Threat threat) {
        List<ThreatDatabase.ThreatRecord> list = threats.get(threat.getKey());
        if (list != null) {
            for (ThreatDatabase.ThreatRecord r : list) {
                if (sameName(r.threat, threat)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void reportDetection(Threat threat) {
        reportThreat(threat);
    }

    /**
     * Adds the threat, or replaces the one of the same object and name.
     */
    public void reportThreat(Threat threat) {
        Threat old = null;
        synchronized (this) {
            List<ThreatDatabase.ThreatRecord> list = recordsOf(threat.getKey());
            for (int i = 0; i < list.size(); i++) {
                ThreatDatabase.ThreatRecord r = list.get(i);
                if (sameName(r.threat, threat)) {
                    old = r.threat;
                    database.update(r.rowId, threat);
                    list.set(i, new ThreatDatabase.ThreatRecord(r.rowId, threat));
                }
            }
            if (old == null) {
                list.add(new ThreatDatabase.ThreatRecord(database.insert(threat), threat));
            }
        }
        Log2.debug(TAG, "threat reported: " + threat);
        for (EventCallback c : callbacks) {
            if (!wants(c, threat)) {
                continue;
            }
            if (old == null) {
                c.onThreatAdded(threat);
            } else {
                c.onThreatReplaced(old, threat);
            }
        }
    }

    /**
     * The object was scanned clean: every threat held for it goes.
     *
     * @param objectId a package name, path or message id.
     */
    public void reportClean(String objectId, int token) {
        List<String> keys = new ArrayList<String>();
        synchronized (this) {
            for (String key : threats.keySet()) {
                if (objectId != null && objectId.equals(Threat.getObjectIdFromKey(key))) {
                    keys.add(key);
                }
            }
        }
        for (String key : keys) {
            resolveThreat(Threat.createForContent(Threat.getContentTypeFromKey(key), objectId), token);
        }
    }

    /**
     * Removes the threat; a threat without a name (createForContent) removes every threat of its
     * object.
     *
     * @return true when something was removed.
     */
    public boolean resolveThreat(Threat threat, int reason) {
        List<Threat> removed = new ArrayList<Threat>();
        synchronized (this) {
            List<ThreatDatabase.ThreatRecord> list = threats.get(threat.getKey());
            if (list == null) {
                return false;
            }
            for (int i = list.size() - 1; i >= 0; i--) {
                ThreatDatabase.ThreatRecord r = list.get(i);
                if (threat.getName() == null || sameName(r.threat, threat)) {
                    database.delete(r.rowId);
                    list.remove(i);
                    removed.add(r.threat);
                }
            }
            if (list.isEmpty()) {
                threats.remove(threat.getKey());
            }
        }
        for (Threat t : removed) {
            for (EventCallback c : callbacks) {
                if (wants(c, t)) {
                    c.onThreatRemoved(t);
                }
            }
        }
        return !removed.isEmpty();
    }

    public synchronized boolean hasThreat(String key) {
        return threats.containsKey(key);
    }

    /**
     * The first threat of the object, or null.
     */
    public synchronized Threat getThreat(String key) {
        List<ThreatDatabase.ThreatRecord> list = threats.get(key);
        return (list == null || list.isEmpty()) ? null : list.get(0).threat;
    }

    public synchronized List<Threat> getThreats(String key) {
        List<Threat> result = new ArrayList<Threat>();
        List<ThreatDatabase.ThreatRecord> list = threats.get(key);
        if (list != null) {
            for (ThreatDatabase.ThreatRecord r : list) {
                result.add(r.threat);
            }
        }
        return result;
    }

    public synchronized List<String> getKeys() {
        return new ArrayList<String>(threats.keySet());
    }

    /**
     * The number of objects with threats.
     */
    public synchronized int getCount() {
        return threats.size();
    }

    public void clear() {
        List<Threat> all = new ArrayList<Threat>();
        synchronized (this) {
            for (List<ThreatDatabase.ThreatRecord> list : threats.values()) {
                for (ThreatDatabase.ThreatRecord r : list) {
                    all.add(r.threat);
                }
            }
            threats.clear();
            database.clear();
        }
        for (Threat t : all) {
            for (EventCallback c : callbacks) {
                if (wants(c, t)) {
                    c.onThreatRemoved(t);
                }
            }
        }
    }

    private static boolean wants(EventCallback c, Threat t) {
        List<String> types = c.getContentTypes();
        return types == null || types.contains(t.getContentType());
    }
}
