package com.zenrivio.csf.frame;

import java.util.List;

public interface KeywordListService {
    interface Listener<T> {
        void onItemAdded(T item);

        void onItemUpdated(T oldItem, T newItem);

        void onItemRemoved(T item);

        void onCleared();
    }

    void add(Object keyword) throws IllegalAccessException;

    void update(Object oldKeyword, Object newKeyword) throws IllegalAccessException;

    void remove(Object keyword) throws IllegalAccessException;

    void clear() throws IllegalAccessException;

    List<KeywordItem> getAll();

    /** True when the text contains a listed keyword. */
    boolean containsKeyword(String text);

    void addListener(Listener observer);

    void removeListener(Listener observer);
}
