package com.zenrivio.utils.refcount;

/**
 * An object shared through {@link RefHolder}s: each holder takes one reference and releases it
 * once. Implementors name the taking acquire or addRef; each default hands on to the other.
 */
public interface RefCounted {
    default void acquire() {
        addRef();
    }

    default void addRef() {
        acquire();
    }

    void release();
}
