/*
 * Runs submitted clean tasks one at a time on a single minimum-priority background thread. submit
 * starts a DispatchThread when none is alive and hands the task to it. That thread drains its
 * queue and reports START and FINISH for each task to listeners. After a minute idle the thread
 * marks itself finished and exits, and a later submit starts a new one.
 */
package com.zenrivio.cleaner.storage;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TaskTrace;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

final class TaskDispatcher {
    private Object lock = new Object();
    private CleanTask currentTask = null;
    private DispatchThread worker = null;
    private ArrayList<StorageCleaner.TaskListener> listeners =
            new ArrayList<StorageCleaner.TaskListener>();

    /**
     * Listeners are called on a copy taken under the list's lock, so callbacks run without holding
     * that lock.
     */
    private void notifyListeners(CleanTask task, StorageCleaner.TaskState state) {
        ArrayList<StorageCleaner.TaskListener> tmp;
        synchronized(this.listeners) {
            tmp = new ArrayList<StorageCleaner.TaskListener>(this.listeners);
        }
        for (StorageCleaner.TaskListener l : tmp) {
            l.onTaskState(task, state);
        }
    }

    /**
     * Returns false for a null task or a duplicate. If the worker times out just before enqueue,
     * enqueue refuses with finished set, so the loop starts a fresh thread and retries. A refusal
     * from a live worker means the task was a duplicate.
     */
    public synchronized boolean submit(final CleanTask task) {
        if (task != null) {
            for (;;) {
                if (this.worker == null || this.worker.isFinished()) {
                    this.worker = new DispatchThread();
                    this.worker.setPriority(Thread.MIN_PRIORITY);
                    this.worker.start();
                }
                if (this.worker.enqueue(task)) {
                    return true;
                }
                if (!this.worker.isFinished()) {
                    return false;
                }
            }
        }
        return false;
    }

    private class DispatchThread extends Thread {
        private final String threadTag = "TaskDispatchThread";
        private final int waitTimeout = 60 * 1000;  //1 min.
        private boolean hasPending = false;
        private boolean exitRequested = false;
        private boolean finished = false;
        private Queue<CleanTask> taskQueue =
                new ConcurrentLinkedQueue<CleanTask>();

        public boolean isFinished() {
            synchronized (this) {
                return this.finished;
            }
        }

        public boolean enqueue(final CleanTask task) {
            Log2.debug(this.threadTag, "submitTask");
            // The duplicate test compares references against the running task and the queued
            // tasks.
            if (currentTask == task || taskQueue.contains(task)) {
                Log2.debug(this.threadTag, "discard duplicate submit task");
                return false;
            }

            // finished is checked under the same lock run holds when deciding to exit idle, so no
            // task can land in a queue that will never be drained.
            synchronized (this) {
                if (this.finished) {
                    return false;
                }
                this.taskQueue.add(task);
                this.hasPending = true;
                notify();
            }
            return true;
        } //enqueue()

        @Override
        public void run() {
            try {
                Log2.debug(this.threadTag, "start");
                this.finished = false;
                for (;;) {
                    synchronized (this) {
                        if (this.exitRequested) {
                            Log2.debug(this.threadTag, "exit requested");
                            this.exitRequested = false;
                            break;
                        }
                        if (this.hasPending) {
                            Log2.debug(this.threadTag, "requested");
                            this.hasPending = false;
                        } else {
                            Log2.debug(this.threadTag, "wait...");
                            // Waits at most 60000 ms. If no task and no exit request arrived by
                            // then, the thread sets finished while still holding the lock and
                            // exits.
                            wait(this.waitTimeout);
                            if (this.exitRequested || this.hasPending) {
                                continue;
                            }
                            Log2.debug(this.threadTag, "WAIT_DURATION without task submited, exit now");
                            this.finished = true;
                            break;
                        }
                    } //synchronized

                    CleanTask task;
                    com.zenrivio.android.diagnostics.TaskTrace trace =
                            new TaskTrace("MC", "dispatcher");
                    // Drains every queued task before waiting again. A RuntimeException from a
                    // task is logged, so FINISH is still reported and later tasks still run.
                    while ((task = this.taskQueue.poll()) != null) {
                        synchronized (TaskDispatcher.this.lock) {
                            TaskDispatcher.this.currentTask = task;
                        }
                        TaskDispatcher.this.notifyListeners(task, StorageCleaner.TaskState.START);
                        Log2.debug(this.threadTag, "execute task +++");
                        trace.begin();
                        try {
                            task.execute();
                        } catch (RuntimeException e) {
                            Log2.error(this.threadTag, "task exception: " + e);
                        }
                        trace.end();
                        Log2.debug(this.threadTag, "execute task ---");
                        TaskDispatcher.this.notifyListeners(task, StorageCleaner.TaskState.FINISH);
                    }
                } //for
            } catch (Exception e) {
                Log2.error(this.threadTag, "exception: " + e);
            } finally {
                // However the loop ends, the running-task reference and any leftover tasks are
                // dropped, finished is set and waiters are woken.
                synchronized (TaskDispatcher.this.lock) {
                    TaskDispatcher.this.currentTask = null;
                }
                try {
                    taskQueue.clear();
                } catch (Exception e) {
                    Log2.debug(this.threadTag, "clear queue exception: ", e);
                }
                synchronized (this) {
                    this.finished = true;
                    notifyAll();
                }
                Log2.debug(this.threadTag, "exited.");
            }
        } //run()
    };
}
