package com.zenrivio.csf.app;

import android.content.Context;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.csf.frame.BWItem;
import com.zenrivio.csf.frame.BlackListService;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.utils.refcount.RefHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a black or white list of the filter frame; it reloads them whenever the list
 * changes, and tells its observers on the UI thread.
 */
public class BWListModel extends ListModel<BWItem> implements BlackListService.Listener {
    private static final String TAG = "BWListModel";

    private final Context context;
    private final FirewallFrame.Service service;
    private RefHolder<FirewallFrame> frame;
    private BlackListService list;
    private List<BWItem> items = new ArrayList<>();
    private boolean ready = false;

    public BWListModel(Context context, FirewallFrame.Service service, int modelId) {
        super(modelId);
        this.context = context.getApplicationContext();
        this.service = service;
    }

    @Override
    public void open() {
        // The lists are reached only while the licensed filter component holds the frame open.
        frame = FirewallFrame.peekInstance();
        if (frame != null) {
            list = (BlackListService) frame.get().getService2(service);
        }
        if (list != null) {
            list.addListener(this);
        }
    }

    @Override
    public void startQuery() {
        reload();
    }

    @Override
    public void stopQuery() {
    }

    @Override
    public void release() {
        if (list != null) {
            list.removeListener(this);
            list = null;
        }
        if (frame != null) {
            frame.release();
            frame = null;
        }
    }

    private void reload() {
        List<BWItem> all = (list != null) ? list.getAll() : null;
        items = (all != null) ? all : new ArrayList<BWItem>();
        ready = true;
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataChanged();
            }
        });
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return list != null;
    }

    @Override
    public List<BWItem> getItems() {
        return items;
    }

    @Override
    public void deleteItem(BWItem item) {
        try {
            if (list != null) {
                list.remove(item);
            }
        } catch (IllegalAccessException e) {
            Log2.warn(TAG, "deleteItem", e);
        }
    }

    @Override
    public void onItemAdded(BWItem item) {
        reload();
    }

    @Override
    public void onItemsAdded(List<BWItem> added) {
        reload();
    }

    @Override
    public void onItemUpdated(BWItem oldItem, BWItem newItem) {
        reload();
    }

    @Override
    public void onItemRemoved(BWItem item) {
        reload();
    }

    @Override
    public void onItemsRemoved(BWItem[] removed) {
        reload();
    }

    @Override
    public void onCleared() {
        reload();
    }
}
