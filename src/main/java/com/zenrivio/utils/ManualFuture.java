package com.zenrivio.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A custom implementation of {@link Future} that is manually completed.
 */
public final class ManualFuture<V> extends FutureTask<V> {

    /**
     * Constructs a {@code ManualFuture} instance.
     */
    public ManualFuture() {
        // The callable never produces a value. If run() is called, FutureTask records its
        // UnsupportedOperationException as the result.
        super(new UnsupportedCallable<V>());
    }

    /**
     * Makes FutureTask's protected set and setException public so outside code can complete the
     * future. Only the first completion takes effect.
     */
    @Override
    public void set(V v) {
        super.set(v);
    }

    @Override
    public void setException(Throwable t) {
        super.setException(t);
    }

    private static final class UnsupportedCallable<V> implements Callable<V> {
        @Override
        public V call() {
            /* This should never be called but in case it is a UnsupportedOperationException
             * should be thrown.
             */
            throw new UnsupportedOperationException();
        }
    }
}
