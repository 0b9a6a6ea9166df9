package com.zenrivio.csf.app;

import java.util.List;

/**
 * An asynchronous model of a list of items, identified by the id of the screen that made it.
 */
public abstract class ListModel<T> extends AsyncModel {
    private final int modelId;

    protected ListModel(int modelId) {
        this.modelId = modelId;
    }

    public int getModelId() {
        return modelId;
    }

    public abstract void open();

    public abstract void startQuery();

    public abstract void stopQuery();

    public abstract void release();

    public abstract boolean isBusy();

    public abstract boolean isEnabled();

    public abstract List<T> getItems();

    public abstract void deleteItem(T item);
}
