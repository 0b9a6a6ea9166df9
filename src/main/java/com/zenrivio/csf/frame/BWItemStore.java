package com.zenrivio.csf.frame;

import java.util.List;
import java.util.Map;

/** Persistent black or white list entries, one per number. */
public interface BWItemStore {
    /** The name stored for the number, or null when it is not listed. */
    String lookup(String number);

    /** The given items whose numbers are already listed. */
    List<BWItem> check(List<BWItem> items);

    boolean add(BWItem item);

    /** Per number, whether it was added. */
    Map<String, Boolean> addAll(Map<String, BWItem> items);

    boolean update(BWItem oldItem, BWItem newItem);

    void remove(BWItem item);

    void removeAll(BWItem[] items);

    void clear();

    BWItem get(String number);

    List<BWItem> getAll();
}
