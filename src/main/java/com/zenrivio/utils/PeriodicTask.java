/*
 * Runs a subclass's onStart, onTick and onStop callbacks on a handler. start creates a
 * TaskRunnable and posts a step that calls onStart and schedules the first tick after interval.
 * Each tick calls onTick and reposts itself after the runnable's delay. stop posts a step that
 * calls onStop and removes pending ticks. Both steps share one handler queue, so a stop issued
 * right after start still runs after onStart.
 */
package com.zenrivio.utils;

import android.os.Handler;

import com.zenrivio.android.collect.TaskExecutor;

public abstract class PeriodicTask {
    protected long interval;
    private PeriodicTask.TaskRunnable currentTask;
    protected Handler handler;

    protected PeriodicTask() {
        this.handler = TaskExecutor.getHandler();
    }

    protected PeriodicTask(Handler main) {
        this.handler = main;
    }

    protected abstract void onStart(PeriodicTask.TaskRunnable task);

    protected abstract void onTick(PeriodicTask.TaskRunnable task);

    protected abstract void onStop(PeriodicTask.TaskRunnable task);

    private void scheduleTask(final PeriodicTask.TaskRunnable task) {
        this.handler.post(new Runnable() {
            public void run() {
                // running is true before the first tick is scheduled and after cancellation, and
                // false while ticking; this step clears it so run begins ticking.
                if(task != null && task.running) {
                    task.pause();
                    PeriodicTask.this.onStart(task);
                    PeriodicTask.this.handler.postDelayed(task, PeriodicTask.this.interval);
                }

            }
        });
    }

    private void cancelTask(final PeriodicTask.TaskRunnable task) {
        this.handler.post(new Runnable() {
            public void run() {
                if(task != null && !task.running) {
                    task.resume();
                    PeriodicTask.this.onStop(task);
                    PeriodicTask.this.handler.removeCallbacks(task);
                }

            }
        });
    }

    public synchronized boolean isRunning() {
        return this.currentTask != null;
    }

    public synchronized void start() {
        if(this.currentTask == null) {
            this.currentTask = new PeriodicTask.TaskRunnable();
            this.scheduleTask(this.currentTask);
        }

    }

    public synchronized void stop() {
        if(this.currentTask != null) {
            this.cancelTask(this.currentTask);
            // Cleared immediately, so isRunning already returns false before onStop has run on the
            // handler.
            this.currentTask = null;
        }

    }

    public class TaskRunnable implements Runnable {
        private long delay;
        private boolean running;

        protected TaskRunnable() {
            this.running = true;
        }

        private void pause() {
            this.running = false;
        }

        private void resume() {
            this.running = true;
        }

        /**
         * Gap between ticks after the first one. It starts at 0, so unless it is set, each tick
         * reposts with no wait.
         */
        public void setDelay(long delay) {
            this.delay = delay;
        }

        public void run() {
            if(!this.running) {
                PeriodicTask.this.onTick(this);
                PeriodicTask.this.handler.postDelayed(this, this.delay);
            }

        }
    }
}
