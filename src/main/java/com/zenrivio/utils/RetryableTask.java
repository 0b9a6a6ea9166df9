/*
 * Runs a Boolean action on an executor and retries through a RetryScheduler while the action
 * returns false or throws. Retrying ends on success, on cancellation, or when the scheduler
 * refuses a retry. start triggers an immediate attempt through tryExecute, and each failure
 * registers a new ScheduledRunnable that re-enters tryExecute via runIfCurrent only if it is still
 * the pending one. Shared state sits under lock, while calls to the executor and scheduler are
 * made outside it.
 */
package com.zenrivio.utils;

import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class RetryableTask {

    public interface RetryScheduler {
        boolean scheduleTask(Runnable runnable, long l);

        void removeTask(Runnable runnable);
    }

    private final class RetryRunnable implements Runnable {

        @Override
        public void run() {
            tryExecute();
        }
    }

    /**
     * Each failed attempt gets a new instance, so object identity tells the current retry apart
     * from stale ones.
     */
    private final class ScheduledRunnable implements Runnable {
        @Override
        public void run() {
            runIfCurrent(this);
        }
    }

    private final Object lock = new Object();

    private final Executor executor;

    private final RetryScheduler scheduler;

    private boolean cancelled = false;

    /**
     * pending stays true from start until the retry chain ends. pendingRunnable is non-null only
     * while a retry waits in the scheduler, so pending with a null pendingRunnable means an
     * attempt is queued or running.
     */
    private boolean pending = false;

    /**
     * Attempt number passed to scheduleTask and reset by start: the first failure schedules with
     * 1, the next with 2.
     */
    private long sequence = 0L;

    private Runnable pendingRunnable = null;

    private final Runnable retryRunner = new RetryRunnable();

    private final Callable<Boolean> action;

    protected RetryableTask(Executor executor2, RetryScheduler retryScheduler, Callable<Boolean> action2) {
        executor = executor2;
        scheduler = retryScheduler;
        action = action2;
    }

    final void runIfCurrent(Runnable runnable) {
        synchronized (lock) {
            // A retry that start or cancel has already taken or removed is dropped here, even if
            // the scheduler still fires it.
            if (pendingRunnable != runnable) {
                return;
            }
            pendingRunnable = null;
        }
        executor.execute(retryRunner);
    }

    /**
     * Called with true after a successful attempt and with false when the current retry is
     * refused; it is not called on cancellation.
     */
    protected void onExecuted(boolean flag) {
    }

    protected boolean runAction() {
        boolean flag;
        try {
            // An exception from the action counts as a failed attempt and leads to a retry.
            flag = action.call();
        } catch (Exception exception) {
            if (Log2.isLoggable("RetryableTask", Log.WARN)) {
                Log2.warn("RetryableTask", (new StringBuilder()).append("onExecute(): mAction = ").append(action).toString(), exception);
            }
            flag = false;
        }
        return flag;
    }

    public void start() {
        Runnable runnable;
        synchronized (lock) {
            sequence = 0L;
            cancelled = false;
            // An attempt is already queued or running, and clearing cancelled above lets it keep
            // retrying instead of starting a second chain.
            if (pending && pendingRunnable == null) {
                return;
            }
            pending = true;
            runnable = pendingRunnable;
            pendingRunnable = null;
        }
        if (runnable != null) {
            scheduler.removeTask(runnable);
        }
        executor.execute(retryRunner);
    }

    public void cancel() {
        Runnable runnable;
        synchronized (lock) {
            cancelled = true;
            // Only a retry waiting in the scheduler can be withdrawn here; a running attempt sees
            // cancelled and clears pending itself.
            if (!pending || pendingRunnable == null) {
                return;
            }
            pending = false;
            runnable = pendingRunnable;
            pendingRunnable = null;
        }
        scheduler.removeTask(runnable);
    }

    final void tryExecute() {
        ScheduledRunnable scheduledRunnable;
        ScheduledRunnable staleRunnable = null;
        long attempt;
        synchronized (lock) {
            if (cancelled) {
                pending = false;
                return;
            }
        }

        if (runAction()) {
            synchronized (lock) {
                pending = false;
            }

            onExecuted(true);
        } else {
            synchronized (lock) {
                if (cancelled) {
                    pending = false;
                    return;
                }
                scheduledRunnable = new ScheduledRunnable();
                pendingRunnable = scheduledRunnable;

                sequence = 1L + sequence;
                attempt = sequence;
            }
            // Scheduled outside the lock, so start or cancel may take pendingRunnable in the
            // meantime, which the check below detects.
            boolean flag = scheduler.scheduleTask(scheduledRunnable, attempt);
            synchronized (lock) {
                if (pendingRunnable == scheduledRunnable) {
                    if (!flag) {
                        pending = false;
                        pendingRunnable = null;
                    }
                } else {
                    // restarted or cancelled while scheduling
                    staleRunnable = scheduledRunnable;
                }
            }

            // A stale retry that the scheduler accepted is removed again; a stale one it refused
            // needs nothing.
            if (staleRunnable != null && flag) {
                scheduler.removeTask(staleRunnable);
            } else if (staleRunnable == null && !flag) {
                onExecuted(false);
            }
        }
    }
}
