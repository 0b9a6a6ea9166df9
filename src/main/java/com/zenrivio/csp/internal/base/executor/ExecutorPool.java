/*
 * Supplies one shared, lazily created pool of 10 threads with named daemon workers, plus a helper
 * that moves work off the Android main thread. Core threads may time out after 16 idle seconds, so
 * an idle pool shrinks to none and grows again on demand. The queue is unbounded, so extra tasks
 * wait instead of being refused for lack of space.
 */
package com.zenrivio.csp.internal.base.executor;

import android.os.Looper;
import android.util.Log;

import com.zenrivio.csp.internal.base.logging.LogManager;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ExecutorPool {

    private static final String TAG = ExecutorPool.class.getSimpleName();

    private static ThreadPoolExecutor pool = null;
    private static int poolSize = 10;
    private static long keepAliveSeconds = 4 * 4;

    private ExecutorPool() {

    }

    /**
     * synchronized makes sure only one shared pool is ever created.
     */
    public static synchronized ThreadPoolExecutor getPool() {
        if(pool == null){
            pool = createPool(poolSize, TAG);
        }
        return pool;
    }

    public static ThreadPoolExecutor createPool(int poolSize, String base) {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(poolSize, poolSize, keepAliveSeconds, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(base));
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /**
     * On any thread other than main, rb runs inline and the caller blocks until it finishes. On
     * the main thread it is queued, and the returned Future is dropped, so an exception from rb
     * stays inside that Future.
     */
    public static void runOnPool(Runnable rb) {
        if(Thread.currentThread() != Looper.getMainLooper().getThread()) {
            rb.run();
        } else {
            getPool().submit(rb);
        }
    }

    /**
     * Unlike runOnPool, this always queues and returns the Future, so callers can wait on it or
     * see failures through get().
     */
    public static Future<?> submit2(Runnable rb) {
        return getPool().submit(rb);
    }

    private static class NamedThreadFactory implements ThreadFactory {
        private final String name;
        public NamedThreadFactory(String base) {
            name = base;
        }
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new WorkerThread(r, name);
            // Daemon threads do not keep the process alive on their own.
            t.setDaemon(true);
            return t;
        }
    }

    private static class WorkerThread extends Thread {
        /**
         * One counter is shared by every factory and starts at 1, so the first thread of the
         * shared pool is named "ExecutorPool - WorkerThread-1".
         */
        private static final AtomicInteger activeCount = new AtomicInteger(1);

        public WorkerThread(Runnable r, String name) {
            super(r, name + " - WorkerThread-" + activeCount.getAndIncrement());
        }

        /**
         * Catches anything the task throws and logs it when WARN logging is on. The thread then
         * ends, and the pool starts a new one when needed.
         */
        @Override
        public void run() {
            try {
                super.run();
            } catch (Throwable t) {
                if(LogManager.isLoggable(TAG, Log.WARN)) {
                    LogManager.warning(TAG, getName() + " died.", t);
                }
            }
        }
    }
}
