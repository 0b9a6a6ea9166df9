/*
 * Contract for a queue of key/value entries that can be listed, cleared, added to, checked and
 * removed by key, with listeners told on completion.
 */
package com.zenrivio.vsm.sdk;

import java.util.List;

public interface ScanQueue {
    interface CompletionListener {
        void onComplete();
    }
    
    /**
     * Plain pair whose fields are public and not final, so an entry can be changed after it has
     * been added.
     */
    class QueueEntry {
        public String key;
        public String value;
        
        public QueueEntry(final String key, final String value) {
            this.key = key;
            this.value = value;
        }
    }
    
    List<QueueEntry> getEntries();
    void clearEntries(); 
    boolean addEntry(QueueEntry entry);
    boolean hasEntry(String key);
    boolean removeEntry(String key);
    void addCompletionListener(CompletionListener listener);
    void removeCompletionListener(CompletionListener listener);
}
