/*
 * Keeps a phone-number list in two places: a persistent BWItemStore (filter) that holds the items,
 * and an in-memory NumberMaskIndex (store) keyed by converted number and mask that answers
 * isNumberMarked and hasNumberMask. open must run first, because it builds both and fills the
 * index from the persisted items. Each write checks write permission, changes the persistent
 * store, mirrors the change in the index under this object's monitor, and then notifies a snapshot
 * of the listeners. Reads of whole items go straight to the persistent store, while number checks
 * use only the index.
 */
package com.zenrivio.csf.frame;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.csf.core.phone.PhoneNumberConverter;
import com.zenrivio.utils.access.ProtectedResource;
import com.zenrivio.utils.access.ProtectedResourceManager;
import com.zenrivio.utils.index.DefaultNumberMaskIndex;
import com.zenrivio.utils.index.NumberMaskIndex;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

abstract class AbsFirewallBWList extends ProtectedResource implements BlackListService, FirewallService {
    private String tag = "AbsFirewallBWList";
    protected final List<BlackListService.Listener> listeners;
    /**
     * Guarded by this object's monitor together with numberConverter. Every index entry is keyed
     * by the converter's output for a number, so queries must convert the same way or they will
     * miss.
     */
    protected NumberMaskIndex store;
    protected PhoneNumberConverter numberConverter;
    /**
     * Persistent item store, set in open; every method that touches it needs open to have run
     * first.
     */
    protected BWItemStore filter;

    public AbsFirewallBWList(String name) {
        super(name, true, true);
        listeners = new LinkedList<BlackListService.Listener>();
    }

    protected abstract String getListName();

    @Override
    public String lookupNumber(String n1) {
        return filter.lookup(n1);
    }

    @Override
    public List<BWItem> checkItems(List<BWItem> items) {
        return filter.check(items);
    }

    @Override
    public void close() {
        ProtectedResourceManager.getInstance().unregister(this);
    }

    @Override
    public void add(BWItem item) throws IllegalAccessException {
        // Permission is checked before validation, so a caller without write access gets
        // IllegalAccessException even for an empty number.
        checkWritePermission();

        if (Log2.isLoggable(tag, Log.DEBUG)) {
            Log2.debug(tag, "Add number " + item.mNumber + " to " + getListName());
        }

        if ((item.mNumber == null) || (item.mNumber.length() == 0)) {
            throw new IllegalArgumentException("mNumber is empty");
        }

        /*
         * add the number to the index only if it is successfully
         * added to the store
         */
        if (filter.add(item)) {
            synchronized (this) {
                store.add(numberConverter.convert(item.mNumber), item.mMask);
            }

            // Listeners are called outside both locks, on the caller's thread.
            BlackListService.Listener[] observers = getListeners();

            if (observers != null) {
                for (BlackListService.Listener observer : observers) {
                    observer.onItemAdded(item);
                }
            }
        }
    }

	@Override
	public void update(BWItem oldItem, BWItem newItem) throws IllegalAccessException {
        checkWritePermission();

        if ((newItem.mNumber == null) || (newItem.mNumber.length() == 0)) {
            throw new IllegalArgumentException("mNumber is empty");
        }

        // When filter.update returns false, neither the index nor any listener is touched.
        if (filter.update(oldItem, newItem)) {
        	// The index entry is replaced only when the number or the mask differs; a change to
        	// other fields leaves the index alone, but listeners are still notified.
        	if (!oldItem.mNumber.equals(newItem.mNumber) || oldItem.mMask != newItem.mMask) {
	            synchronized (this) {
	            	// Remove old number and mask
	                store.remove(numberConverter.convert(oldItem.mNumber), oldItem.mMask);
	                // Add new number and mask
	                store.add(numberConverter.convert(newItem.mNumber), newItem.mMask);
	            }
        	}

            BlackListService.Listener[] observers = getListeners();

            if (observers != null) {
                for (BlackListService.Listener observer : observers) {
                	observer.onItemUpdated(oldItem, newItem);
                }
            }
        }
	}

    @Override
    public void open(FirewallFrame frame) {
        Context context = frame.getContext();
        filter = new BWItemDatabase(context, getListName());
        synchronized (this) {
            store = new DefaultNumberMaskIndex();
            numberConverter = new PhoneNumberConverter(context);
            reloadFromStore();
        }
        ProtectedResourceManager.getInstance().register(this);
    }

    @Override
    public void addListener(BlackListService.Listener observer) {
        synchronized (listeners) {
            listeners.add(observer);
        }
    }

    @Override
    public void removeAll(BWItem[] items) throws IllegalAccessException {
        checkWritePermission();
        // The result of the persistent removal is not checked, so the index entries and the
        // listener callback cover every item in the array.
        filter.removeAll(items);

        synchronized (this) {
            for (int i = 0; i < items.length; i++) {
                store.remove(numberConverter.convert(items[i].mNumber), items[i].mMask);
            }
        }

        BlackListService.Listener[] observers = getListeners();

        if (observers != null) {
        	for (BlackListService.Listener observer : observers) {
                observer.onItemsRemoved(items);
            }
        }
    }

    /**
     * Unlike hasNumberMask, this answers false for every number while isEnabled() is false.
     */
    public boolean isNumberMarked(String number, int mask) {
        synchronized (this) {
            return isEnabled() && store.contains(numberConverter.convert(number), mask);
        }
    }

    @Override
    public BWItem getItem(String number) {
        return filter.get(number);
    }

    @Override
    public List<BWItem> getAll() {
        return filter.getAll();
    }

    @Override
    public void remove(BWItem item) throws IllegalAccessException {
        checkWritePermission();
        filter.remove(item);
        synchronized (this) {
            store.remove(numberConverter.convert(item.mNumber), item.mMask);
        }
        BlackListService.Listener[] observers = getListeners();
        if (observers != null) {
            for (BlackListService.Listener observer : observers) {
                observer.onItemRemoved(item);
            }
        }
    }

    @Override
    public void removeListener(BlackListService.Listener observer) {
        synchronized (listeners) {
            listeners.remove(observer);
        }
    }

    @Override
    public void addAll(List<BWItem> items) {
        // A missing write permission here is logged and swallowed rather than thrown, so the call
        // simply does nothing.
        try {
            checkWritePermission();
        } catch (Exception e1) {
            Log2.debug(tag, "", e1);
            return;
        }

        // Keyed by the raw number, so the first item for a number wins; for example, items ("123",
        // mask 1), ("123", mask 2) and ("", mask 1) leave only ("123", mask 1) to be added.
        Map<String, BWItem> filterItems = new HashMap<String, BWItem>();
        Object[] itemObjects = items.toArray();
        for (int i = 0; i < itemObjects.length; i++) {
            BWItem item = (BWItem) itemObjects[i];
            if ((item.mNumber != null) && (item.mNumber.length() != 0) && filterItems.get(item.mNumber) == null) {
                filterItems.put(item.mNumber, item);
            }
        }
        // The returned map tells, per number, whether the persistent store accepted it; only
        // accepted items reach the index and the list passed to listeners.
        Map<String, Boolean> added = filter.addAll(filterItems);
        List<BWItem> out = new LinkedList<BWItem>();
        for (String key : added.keySet()) {
            if (added.get(key)) {
                BWItem v = filterItems.get(key);
                out.add(v);
                synchronized (this) {
                    store.add(numberConverter.convert(v.mNumber), v.mMask);
                }
            }
        }
        // Listeners receive onItemsAdded even when out is empty.
        BlackListService.Listener[] observers = getListeners();
        if (observers != null) {
            for (BlackListService.Listener observer : observers) {
                observer.onItemsAdded(out);
            }
        }
    }

    public boolean hasNumberMask(String number, int mask) {
        synchronized (this) {
            return store.contains(numberConverter.convert(number), mask);
        }
    }

    @Override
    public void clear() throws IllegalAccessException {
        checkWritePermission();
        filter.clear();
        synchronized (this) {
            store.clear();
        }
        BlackListService.Listener[] observers = getListeners();
        if (observers != null) {
            for (BlackListService.Listener observer : observers) {
                observer.onCleared();
            }
        }
    }

    /**
     * Copies the list under its own lock so callbacks can add or remove listeners without
     * disturbing the iteration. It returns null rather than an empty array when there are none,
     * which is why every caller checks for null.
     */
    protected BlackListService.Listener[] getListeners() {
        BlackListService.Listener[] ret = null;

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                ret = listeners.toArray(new BlackListService.Listener[listeners.size()]);
            }
        }

        return ret;
    }

    /**
     * Callers hold this object's monitor. Clearing first means entries dropped from the persistent
     * store do not linger in the index.
     */
    protected void reloadFromStore() {
        store.clear();
        for (BWItem v : filter.getAll()) {
            if (Log2.isLoggable(tag, Log.DEBUG)) {
                Log2.debug(tag, "Add number " + v.mNumber + " to " + getListName());
            }
            store.add(numberConverter.convert(v.mNumber), v.mMask);
        }
    }
}
