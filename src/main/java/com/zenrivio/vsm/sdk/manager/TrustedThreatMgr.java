package com.zenrivio.vsm.sdk.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.vsm.sdk.ScanModule;
import com.zenrivio.vsm.sdk.ScanQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The apps the user trusts (key = package name, value = the threat name), kept in preferences.
 * The scan policies drop detections of a trusted app.
 */
public class TrustedThreatMgr extends ScanModule implements ScanQueue {
    private static TrustedThreatMgr instance = null;
    private final SharedPreferences store;
    private final List<CompletionListener> listeners = new CopyOnWriteArrayList<CompletionListener>();

    private TrustedThreatMgr(Context context) {
        store = context.getApplicationContext().getSharedPreferences("vsm_trusted_threats", Context.MODE_PRIVATE);
    }

    public static synchronized TrustedThreatMgr getInstance(Context context) {
        if (instance == null) {
            instance = new TrustedThreatMgr(context);
        }
        return instance;
    }

    @Override
    protected void onStop() {
    }

    public boolean isTrusted(String id) {
        return hasEntry(id);
    }

    public boolean remove(String id) {
        return removeEntry(id);
    }

    private void changed() {
        for (CompletionListener l : listeners) {
            l.onComplete();
        }
    }

    @Override
    public List<QueueEntry> getEntries() {
        List<QueueEntry> list = new ArrayList<QueueEntry>();
        for (Map.Entry<String, ?> e : store.getAll().entrySet()) {
            list.add(new QueueEntry(e.getKey(), String.valueOf(e.getValue())));
        }
        return list;
    }

    @Override
    public void clearEntries() {
        store.edit().clear().commit();
        changed();
    }

    @Override
    public boolean addEntry(QueueEntry entry) {
        if (entry == null || entry.key == null) {
            return false;
        }
        boolean ok = store.edit().putString(entry.key, entry.value == null ? "" : entry.value).commit();
        changed();
        return ok;
    }

    @Override
    public boolean hasEntry(String key) {
        return key != null && store.contains(key);
    }

    @Override
    public boolean removeEntry(String key) {
        if (!hasEntry(key)) {
            return false;
        }
        store.edit().remove(key).commit();
        changed();
        return true;
    }

    @Override
    public void addCompletionListener(CompletionListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeCompletionListener(CompletionListener listener) {
        listeners.remove(listener);
    }
}
