/*
 * Holds an id, name, timestamp and priority, and orders records with COMPARATOR.
 */
package com.zenrivio.csp.internal.base.analytics;

import java.util.Comparator;

public class EventRecord {

    /**
     * Sorts by timestamp plus priority, smallest first. For example, timestamp 1000 with priority
     * 5 (sum 1005) comes before timestamp 1003 with priority 3 (sum 1006).
     */
    public static Comparator<EventRecord> COMPARATOR = new Comparator<EventRecord>() {
        @Override
        public int compare(EventRecord o1, EventRecord o2) {
            return compareRecords(o1, o2);
        }

        public int compareRecords(EventRecord o1, EventRecord o2) {
            long p1 = (o1.getTimestamp() +o1.getPriority());
            long p2 = (o2.getTimestamp() +o2.getPriority());
            return Long.compare(p1, p2);
        }
    };

    String id;
    String name;
    /**
     * Timestamp and priority default to 0, so unset records sort by whichever field is set.
     */
    long timestamp = 0L;
    int priority = 0;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getPriority() {
        return priority;
    }
}
