package com.zenrivio.android.alivelock;

/**
 * Keeps the process alive while any of its locks is held (module "mfe.alivelock").
 */
public interface AliveLockManager {
    AliveLock acquire(String tag);

    boolean isHeld();
}
