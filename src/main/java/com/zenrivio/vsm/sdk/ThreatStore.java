/*
 * Contract for a store of ThreatRecord entries that can be listed, checked and removed, with
 * listeners told of each changed record.
 */
package com.zenrivio.vsm.sdk;

import com.zenrivio.dsf.scan.core.Threat;

import java.util.List;

public interface ThreatStore {
    class ThreatRecord {
        /**
         * Every field starts as an empty string, so a record built with the no-arg constructor has
         * no null fields.
         */
        public String id = "";
        public String label = "";
        public String description = "";
        public String type = "";
        public String hash = "";
        public String extra = "";
        
        public ThreatRecord() {}
        
        /**
         * Copies id, threat name, hash, type name and label from a non-null threat; extra keeps
         * its empty default.
         */
        public ThreatRecord(Threat threat) {
        	this.id = threat.getObjectId();
        	this.description = threat.getThreatName();
        	this.hash = threat.getHash();
        	this.type = threat.getType().getTypeName();
        	this.label = threat.getLabel();
        }
    }
    
    interface ThreatStoreListener {
        void onChanged(ThreatRecord record);
    }
    
    List<ThreatRecord> getAll();
    boolean contains(ThreatRecord record);
    boolean remove(ThreatRecord record);
    void addChangeListener(ThreatStoreListener listener);
    void removeChangeListener(ThreatStoreListener listener);
}
