/*
 * Keeps one shared list of saved Wi-Fi networks, backed by UserListDatabase. Reads return a copy
 * sorted newest first. Saves and deletions run through TaskExecutor and then call every registered
 * observer. A stored record's riskCount decides how lookups read it: 1 means allowed for that risk
 * type and 2 means blocked. hasBlockedEntry ranks risk types with getRiskLevel and checks each
 * type ranked at or above the one asked about.
 */
package com.zenrivio.wifi.ui;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.collect.ItemStore;
import com.zenrivio.android.collect.ListItemStore;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.result.WifiRisk;
import com.zenrivio.wifi.util.WifiNetworkRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SavedListManager {
        
    /**
     * Created lazily by getInstance under the class lock, then reused for the life of the process.
     */
    private static SavedListManager instance = null;
    private UserListDatabase database;
    /**
     * Observers are called from inside the Runnable handed to TaskExecutor, so they run on
     * whatever thread that executor uses, not on the caller's thread.
     */
    private ItemStore<SavedListObserver> observers = new ListItemStore<SavedListObserver>();
    
    private SavedListManager(Context ctx) {
        // Only the application context reaches the database, so this long-lived singleton holds no
        // reference to the context passed in.
        database = new UserListDatabase(ctx.getApplicationContext());
    }
    
    /**
     * Only the first call's context is used; later calls ignore ctx and return the existing
     * instance.
     */
    public synchronized static SavedListManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new SavedListManager(ctx);
        }
        return instance;
    }
    
    
    public interface SavedListObserver {        
        public abstract void onSavedListChanged();
    }
    
    /**
     * A null type and any type not listed below fall back to Medium, so getRiskLevel only ever
     * returns Medium or High.
     */
    public WifiRisk.RiskLevel getRiskLevel(WifiRisk.RiskType type) {
        WifiRisk.RiskLevel level = WifiRisk.RiskLevel.Medium;
        
        if (type == null) {
            return level;
        }
        
        switch (type) {
            case ARPSpoofing:
            case NeighborSpoofing:
            case Karma:
            case SSLSplit:
            case SSLStrip:
                level = WifiRisk.RiskLevel.High;
                break;
        }
        
        return level;
    }
    
    public List<WifiNetworkRecord> getSavedList() {
        List<WifiNetworkRecord> list = new ArrayList<WifiNetworkRecord>();
        
        // A null result from the database is treated like an empty table, so callers always get a
        // non-null list.
        List<WifiNetworkRecord> database_list = database.getAllEntries();
        if (database_list != null) {
            list.addAll(database_list);
        }
        
        // newest first, null records last
        Collections.sort(list, new Comparator<WifiNetworkRecord>() {
            
            // Written as a separate helper so the null cases and the timestamp case share one exit
            // point.
            int compareRecords(WifiNetworkRecord r1, WifiNetworkRecord r2) {
                int ret = 0;
                do {
                    if (r1 == null || r2 == null) {
                        if (r1 == null && r2 == null) {
                            break;
                        }
                        if (r2 == null) {
                            ret = -1;
                        }else {
                            ret = 1;
                        }
                        break;
                    }
                    
                    // Arguments are reversed for descending order: with r1.timestamp 5 and
                    // r2.timestamp 9, Long.compare(9, 5) returns 1, so r1 sorts after r2 and the
                    // newer record comes first.
                    ret = Long.compare(r2.timestamp, r1.timestamp);
                } while (false);
                return ret;
            }
            
            @Override
            public int compare(WifiNetworkRecord r1, WifiNetworkRecord r2) {
                return compareRecords(r1, r2);
            }
        });
        
        return list;
    }    

    
    /**
     * Returns before the write happens. Observers are notified even when database.saveEntry
     * throws, because the catch block only logs.
     */
    public void saveEntry(final WifiNetworkRecord record) {
        
        TaskExecutor.execute(new Runnable() {            
            @Override
            public void run() {
                try {
                    database.saveEntry(record);
                } catch (Throwable e) {
                    if (Log2.isLoggable("SavedListManager", Log.DEBUG)) {
                        Log2.debug("SavedListManager", "exception happen", e);
                    }
                }
                
                if (Log2.isLoggable("SavedListManager", Log.DEBUG)) {
                    Log2.debug("SavedListManager", "notify observers addToList " + observers.size());
                }
                // Runs after the write attempt in the same Runnable, so an observer that re-reads
                // the list sees the new row whenever the save succeeded.
                for (SavedListObserver listener : observers.getItems()) {
                    if (Log2.isLoggable("SavedListManager", Log.DEBUG)) {
                        Log2.debug("SavedListManager", "notify observer addToList" + listener);
                    }
                    listener.onSavedListChanged();
                }
            }
        });        
       
    }
    
    public void addSavedListObserver(SavedListObserver observer) {
        observers.add(observer);

        if (Log2.isLoggable("SavedListManager", Log.DEBUG)) {
            Log2.debug("SavedListManager", "addSavedListObserver:" + observer);
        }
    }

    public void removeSavedListObserver(SavedListObserver observer) {
        observers.remove(observer);
 
        if (Log2.isLoggable("SavedListManager", Log.DEBUG)) {
            Log2.debug("SavedListManager", "removeSavedListObserver:" + observer);
        }
    }
    
    /**
     * Deletion is by ssid only, so every stored row for that network goes, whatever its risk type.
     * The records list is iterated later on the executor thread, so the caller should not change
     * it after this call.
     */
    public void deleteFromList(final List<WifiNetworkRecord> records) {
        TaskExecutor.execute(new Runnable() {            
            @Override
            public void run() {
                try {
                    // Null entries are skipped. An exception stops the remaining deletions, but
                    // observers are still notified below.
                    for(WifiNetworkRecord record : records) {
                        if (record != null) {
                            database.deleteEntry(record.ssid);
                        }
                    }
                } catch (Throwable e) {
                    if (Log2.isLoggable("SavedListManager", Log.DEBUG)) {
                        Log2.debug("SavedListManager", "exception happen", e);
                    }
                }
                
                
                if (Log2.isLoggable("SavedListManager", Log.DEBUG)) {
                    Log2.debug("SavedListManager", "notify observers deleteFromList" + observers.size());
                }
                for (SavedListObserver listener : observers.getItems()) {
                    if (Log2.isLoggable("SavedListManager", Log.DEBUG)) {
                        Log2.debug("SavedListManager", "notify observer deleteFromList" + listener);
                    }
                    listener.onSavedListChanged();
                }
            }
        });
    }  
    
        
    /**
     * A null type gives false. Otherwise each risk type whose level value is at least the
     * requested type's level is checked. Types at the same level as the requested type always
     * qualify, because equal values pass the >= test.
     */
    public boolean hasBlockedEntry(String ssid, WifiRisk.RiskType type) {
        
        do {
            if (type == null) {
                break;
            }
            
            WifiRisk.RiskLevel level = this.getRiskLevel(type);
            
            for (WifiRisk.RiskType key : WifiRisk.RiskType.values()) {
                WifiRisk.RiskLevel tmpLevel = this.getRiskLevel(key);
                
                if (tmpLevel.getValue() >= level.getValue()) {
                    
                    WifiNetworkRecord record = database.getEntry(ssid, key);
                    
                    // A stored riskCount of 2 marks the network as blocked for that risk type.
                    if (record != null && record.riskCount == 2) {
                        return true;
                    }
                    
                }
            }
        } while (false);
        return false;
    }
    
    
    /**
     * Returns true as soon as any risk type has an allow record, so at most one query is run per
     * RiskType value.
     */
    public boolean isAllowed(String ssid, String bssid) {
        boolean canBeAllowed = false;
        
        for (WifiRisk.RiskType type : WifiRisk.RiskType.values()) {
            if (isAllowedFor(ssid, bssid, type)) {
                canBeAllowed = true;
                break;
            }
        }
        
        return canBeAllowed;
    }
    
    public boolean isAllowedFor(final String ssid, final String bssid, final WifiRisk.RiskType type) {
        
        boolean canBeAllowed = false;
        do {
            // The lookup is keyed by ssid and type. A missing row, or any riskCount other than 1,
            // counts as not allowed.
            WifiNetworkRecord record = database.getEntry(ssid, type);
            canBeAllowed = (record != null && record.riskCount == 1);
        }while(false);
                
        return canBeAllowed;
    }
    
}
