package com.zenrivio.android.collect;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.zenrivio.android.diagnostics.TraceableExecutor;
import com.zenrivio.android.diagnostics.TraceableHandler;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's background work: a shared traced thread pool, a shared background handler thread, and
 * factories for dedicated executors and handler threads.
 */
public final class TaskExecutor {
    private static final TaskExecutor instance = new TaskExecutor();
    private static final ThreadPoolExecutor pool = createThreadPool(4, "TaskExecutor");
    private static volatile Handler sharedHandler;
    private static volatile Handler mainHandler;

    private TaskExecutor() {
    }

    public static TaskExecutor getInstance() {
        return instance;
    }

    public static Executor getBackgroundExecutor() {
        return pool;
    }

    /** Runs the task on the shared pool. */
    public static void execute(Runnable task) {
        pool.execute(task);
    }

    /** Runs the task on a thread of its own, at the given thread priority (as Process.setThreadPriority). */
    public static void execute(final Runnable task, final int priority) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(priority);
                task.run();
            }
        }, "TaskExecutor-" + priority).start();
    }

    public static void executeLong(Runnable task) {
        execute(task, Process.THREAD_PRIORITY_BACKGROUND);
    }

    public static Future<?> submit(Runnable task) {
        return pool.submit(task);
    }

    /** Posts the task to the shared background handler thread. */
    public static boolean post(Runnable task) {
        return getHandler().post(task);
    }

    public static boolean postDelayed(Runnable task, long delayMillis) {
        return getHandler().postDelayed(task, delayMillis);
    }

    /** The shared background handler: one handler thread for the whole app. */
    public static Handler getHandler() {
        if (sharedHandler == null) {
            synchronized (TaskExecutor.class) {
                if (sharedHandler == null) {
                    sharedHandler = createHandler();
                }
            }
        }
        return sharedHandler;
    }

    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static Handler createHandler() {
        return createHandler(null, null, null, "TaskExecutor-handler");
    }

    public static Handler createHandler(Handler.Callback callback) {
        return createHandler(null, callback, null, "TaskExecutor-handler");
    }

    /**
     * Starts a handler thread named name and returns a handler on it. onLooperPrepared runs on the
     * new thread before it handles messages; component names the handler's traces.
     */
    public static Handler createHandler(String component, Handler.Callback callback, final Runnable onLooperPrepared, String name) {
        HandlerThread thread = new HandlerThread(name) {
            @Override
            protected void onLooperPrepared() {
                if (onLooperPrepared != null) {
                    onLooperPrepared.run();
                }
            }
        };
        thread.start();
        TraceableHandler handler = new TraceableHandler(thread.getLooper(), callback);
        handler.setTrace(component != null ? component : "TaskExecutor", name);
        return handler;
    }

    /** A pool of up to nThreads named threads; idle threads end after a minute. */
    public static ThreadPoolExecutor createThreadPool(int nThreads, final String name) {
        ThreadPoolExecutor executor = new TraceableExecutor(nThreads, nThreads, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    private final AtomicInteger count = new AtomicInteger();

                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, name + "-" + count.incrementAndGet());
                    }
                });
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    public static <T> Future<T> submit(java.util.concurrent.Callable<T> task) {
        return pool.submit(task);
    }
}
