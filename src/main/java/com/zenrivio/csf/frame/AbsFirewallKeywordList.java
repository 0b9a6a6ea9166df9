/*
 * Keeps a keyword list in a persistent ItemStore and mirrors the keyword texts in a KeywordIndex,
 * which containsKeyword queries. open creates the store, builds the index from it under this
 * object's monitor and registers the resource; the other methods need it to have run. Writes check
 * write permission and change the store. They update the index only when the store change
 * succeeds, and for updates only when the text changed, then notify a snapshot of the listeners.
 * The Object-typed add, update and remove cast their argument to KeywordItem and delegate to the
 * typed methods.
 */
package com.zenrivio.csf.frame;

import android.content.Context;

import com.zenrivio.utils.access.ProtectedResource;
import com.zenrivio.utils.access.ProtectedResourceManager;
import com.zenrivio.utils.index.KeywordIndex;

import java.util.LinkedList;
import java.util.List;

public abstract class AbsFirewallKeywordList extends ProtectedResource implements KeywordListService, FirewallService {
    protected final List<KeywordListService.Listener<KeywordItem>> listeners;
    protected ItemStore<KeywordItem> store;
    /**
     * Holds only keyword texts, not items, and is guarded by this object's monitor.
     */
    protected KeywordIndex keywordIndex = null;

    public AbsFirewallKeywordList(String name) {
        super(name, true, true);
        listeners = new LinkedList<KeywordListService.Listener<KeywordItem>>();
    }

    protected abstract String getListName();

    @Override
    public void close() {
        ProtectedResourceManager.getInstance().unregister(this);
    }

    @Override
    public void open(final FirewallFrame frame) {
        Context context = frame.getContext();
        store = new KeywordDatabase(context, getListName());
        synchronized (this) {
            keywordIndex = new KeywordIndex();
            rebuildIndex();
        }
        ProtectedResourceManager.getInstance().register(this);
    }

    public void addKeyword(KeywordItem keyword) throws IllegalAccessException {
        checkWritePermission();

        // A null item, or one whose isEmpty() is true, is rejected after the permission check.
        if (keyword == null || keyword.isEmpty()) {
            throw new IllegalArgumentException("mKeyword is empty");
        }

        /*
         * add the keyword to the keyword index only if it is successfuly
         * added to the store/db
         */
        if (store.add(keyword)) {
            synchronized (this) {
                keywordIndex.add(keyword.mKeyword);
            }

            KeywordListService.Listener<KeywordItem>[] observers = getListeners();

            if (observers != null) {
                for (KeywordListService.Listener<KeywordItem> observer : observers) {
                    observer.onItemAdded(keyword);
                }
            }
        }
    }

    public void updateKeyword(KeywordItem keyword, KeywordItem newKeyword) throws IllegalAccessException {
        checkWritePermission();

        if (newKeyword == null || newKeyword.isEmpty()) {
            throw new IllegalArgumentException("mKeyword is empty");
        }

        /*
         * update the keyword index only if the keyword is successfully
         * updated in the store/db
         */
        newKeyword.id = keyword.id;
        // The id copied from the old item just above is what lets store.update find the row to
        // replace.
        if (store.update(newKeyword)) {
            // The index is touched only when the keyword text changed; listeners still get
            // onItemUpdated for any successful store update.
            if (keyword.mKeyword.equals(newKeyword.mKeyword) == false) {
                synchronized (this) {
                    keywordIndex.remove(keyword.mKeyword);
                    keywordIndex.add(newKeyword.mKeyword);
                }
            }

            KeywordListService.Listener<KeywordItem>[] observers = getListeners();

            if (observers != null) {
                for (KeywordListService.Listener<KeywordItem> observer : observers) {
                    observer.onItemUpdated(keyword, newKeyword);
                }
            }
        }
    }

    @Override
    public void addListener(KeywordListService.Listener observer) {
        synchronized (listeners) {
            listeners.add(observer);
        }
    }

    @Override
    public void remove(Object keyword) throws IllegalAccessException {
        // Any argument that is not a KeywordItem fails with ClassCastException.
        removeKeyword((KeywordItem) keyword);
    }

    @Override
    public void update(Object oldKeyword, Object newKeyword) throws IllegalAccessException {
        updateKeyword((KeywordItem) oldKeyword, (KeywordItem) newKeyword);
    }

    /**
     * Does not consult isEnabled(), so it answers from the index whether or not the list is
     * enabled.
     */
    public boolean containsKeyword(String keyword) {
        synchronized (this) {
            return keywordIndex.contains(keyword);
        }
    }

    @Override
    public List<KeywordItem> getAll() {
        return store.getAll();
    }

    public void removeKeyword(KeywordItem keyword) throws IllegalAccessException {
        checkWritePermission();
        // The store result is ignored, so the text leaves the index and listeners are told even if
        // no row was removed.
        store.remove(keyword);
        synchronized (this) {
            keywordIndex.remove(keyword.mKeyword);
        }

        KeywordListService.Listener<KeywordItem>[] observers = getListeners();
        if (observers != null) {
            for (KeywordListService.Listener<KeywordItem> observer : observers) {
                observer.onItemRemoved(keyword);
            }
        }
    }

    @Override
    public void removeListener(KeywordListService.Listener observer) {
        synchronized (listeners) {
            listeners.remove(observer);
        }
    }

    @Override
    public void add(Object keyword) throws IllegalAccessException {
        addKeyword((KeywordItem) keyword);
    }

    @Override
    public void clear() throws IllegalAccessException {
        checkWritePermission();
        store.clear();
        synchronized (this) {
            keywordIndex.clear();
        }

        KeywordListService.Listener<KeywordItem>[] observers = getListeners();

        if (observers != null) {
            for (KeywordListService.Listener<KeywordItem> observer : observers) {
                observer.onCleared();
            }
        }
    }

    /**
     * Snapshot taken under the list's lock so callbacks can change the listener list; returns null
     * when the list is empty, which callers check.
     */
    protected KeywordListService.Listener<KeywordItem>[] getListeners() {
        KeywordListService.Listener<KeywordItem>[] ret = null;

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                ret = listeners.toArray(new KeywordListService.Listener[listeners.size()]);
            }
        }

        return ret;
    }

    /**
     * Called from open with this object's monitor held. Clearing first makes the index match
     * exactly what the store returns.
     */
    protected void rebuildIndex() {
        keywordIndex.clear();
        for (KeywordItem v : store.getAll()) {
            keywordIndex.add(v.mKeyword);
        }
    }
}
