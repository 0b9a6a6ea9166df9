/*
 * Singleton ThreatStore backed by ThreatRecordDatabase, in which each record's id is a file path.
 * Reads and writes are gated by isEnabled2() from ScanModule and serialized on listLock. getAll()
 * also deletes records whose file no longer exists, and contains(String) goes through getAll(), so
 * it prunes in the same way. Inserts and removals notify listeners from a finally block, outside
 * listLock.
 */
package com.zenrivio.vsm.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.android.collect.ItemStore;
import com.zenrivio.android.collect.ListItemStore;
import com.zenrivio.vsm.core.storage.db.ThreatRecordDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ThreatStoreImpl extends ScanModule implements ThreatStore {
    /**
     * Not volatile; every read and write happens inside a block synchronized on instanceLock.
     */
    private static ThreatStoreImpl instance = null;
    private static Object instanceLock = new Object();
    private Context context = null;
    
    private ItemStore<ThreatStoreListener> listeners = null;
    private ThreatRecordDatabase store;
    final private Object listLock = new Object();

    private ThreatStoreImpl(Context context) {
    	this.context = context.getApplicationContext();
        listeners = new ListItemStore<ThreatStoreListener>();
        store = ThreatRecordDatabase.getInstance(this.context);
    }
    

    /**
     * Returns null only when no instance exists yet and context is null; once created, the
     * argument is ignored.
     */
    public static ThreatStoreImpl getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                if (context == null) {
                    return null;
                }
                
                instance = new ThreatStoreImpl(context);
                instance.init();
            }
            return instance;
        }
    }
    
    private boolean fileExists(final String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }
    
    private void init() {
    }
    
    
    private boolean entryFileExists(final ThreatRecord record) {
        // Treats the record id as a file path; a null record or an empty id counts as missing.
        return record != null && !TextUtils.isEmpty(record.id)? new File(record.id).exists(): false;
    }
            
    private void notifyListeners(final ThreatRecord record) {
        // Listeners are not told while the store is disabled; when enabled, each is called on the
        // caller's thread.
        if(isEnabled2()) {
            for(ThreatStoreListener listener: listeners.getItems()) {
                listener.onChanged(record);
            }
        }
    }
    
    @Override
    public List<ThreatRecord> getAll() {
        // A disabled store returns a fresh empty list without touching the database.
        if(!isEnabled2()) {
            return new ArrayList<ThreatRecord>(0);
        }
        
        final List<ThreatRecord> list = new ArrayList<ThreatRecord>(0);
        synchronized (listLock) {
            final Iterator<ThreatRecord> iter = 
                    store.getAll().iterator();
            
            // Any record whose file is gone is deleted from the database during the walk, so, for
            // example, a record for a deleted file disappears on the next getAll().
            while(iter.hasNext()) {
                final ThreatRecord record = iter.next();
                if(entryFileExists(record)) {
                    list.add(record);
                } else {    // sync up the database
                    store.delete(record.id);
                }
            }
        }
        
        return list;
    }
 
    @Override
    public void addChangeListener(ThreatStoreListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean contains(ThreatRecord record) {
        boolean ret = false;
        // Inserts the record into the database when the store is enabled and the record's file
        // exists; ret is true when insert returns zero or more. Listeners are notified in finally,
        // so they hear about the attempt even if insert throws.
        if(isEnabled2() && entryFileExists(record)) {
            try {
                synchronized (listLock) {
                    ret = store.insert(record) >= 0;
                }
            } finally {
                notifyListeners(record);
            }
        }

        return ret;
    }
    
    /**
     * True when the id (a file path) is in the store.
     */
    public boolean contains(final String id) {
        // Goes through getAll(), so it returns false when the store is disabled, prunes records
        // for missing files along the way, and takes time linear in the number of records.
        for (ThreatRecord record : getAll()) {
            if (record.id.equals(id)) {
                return true;
            }
        }
        return false;
    }

    public boolean deleteFile(final String path) {
        boolean ret = false;
        // Only non-empty paths that exist on disk reach the database, and the existence check runs
        // outside listLock.
        if(isEnabled2() && fileExists(path)) {
            synchronized (listLock) {
                ret = store.deleteFile(path);
            }
        }
        
        return ret;
    }

    // We don't need to do anything here.
    @Override
    protected void onStop() {
    }

    @Override
    public void removeChangeListener(ThreatStoreListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean remove(ThreatRecord record) {
        boolean ret = false;
        if(isEnabled2()) {
            try {
                synchronized (listLock) {
                    // True only when at least one row was deleted. Listeners are notified whatever
                    // the outcome, though not while the store is disabled.
                    ret = store.delete(record.id) > 0;
                }
            } finally {
                notifyListeners(record);
            }
        }
        
        return ret;
    }
   
}
