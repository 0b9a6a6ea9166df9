package com.zenrivio.utils.refcount;

/** Holds one reference to a {@link RefCounted} object, taken on creation and given back by release. */
public class RefHolder<T extends RefCounted> {
    private T object;

    public RefHolder(T object) {
        this.object = object;
        object.acquire();
    }

    public T get() {
        return object;
    }

    public synchronized void release() {
        if (object != null) {
            object.release();
            object = null;
        }
    }
}
