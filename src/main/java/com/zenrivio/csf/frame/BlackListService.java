package com.zenrivio.csf.frame;

import java.util.List;

/** A number list (black or white), with masks that say what each number is listed for. */
public interface BlackListService {
    int MASK_CALL = 1;
    int MASK_SMS = 2;

    interface Listener {
        void onItemAdded(BWItem item);

        void onItemsAdded(List<BWItem> items);

        void onItemUpdated(BWItem oldItem, BWItem newItem);

        void onItemRemoved(BWItem item);

        void onItemsRemoved(BWItem[] items);

        void onCleared();
    }

    String lookupNumber(String number);

    List<BWItem> checkItems(List<BWItem> items);

    void add(BWItem item) throws IllegalAccessException;

    void addAll(List<BWItem> items);

    void update(BWItem oldItem, BWItem newItem) throws IllegalAccessException;

    void remove(BWItem item) throws IllegalAccessException;

    void removeAll(BWItem[] items) throws IllegalAccessException;

    void clear() throws IllegalAccessException;

    BWItem getItem(String number);

    List<BWItem> getAll();

    boolean isNumberMarked(String number, int mask);

    boolean hasNumberMask(String number, int mask);

    BlackListService getOppositeList();

    void addListener(Listener observer);

    void removeListener(Listener observer);
}
