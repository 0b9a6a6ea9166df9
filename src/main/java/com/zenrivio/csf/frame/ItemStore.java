package com.zenrivio.csf.frame;

import java.util.List;

/** Persistent items; add and update tell whether the store changed. */
public interface ItemStore<T> {
    boolean add(T item);

    boolean update(T item);

    void remove(T item);

    void clear();

    List<T> getAll();
}
