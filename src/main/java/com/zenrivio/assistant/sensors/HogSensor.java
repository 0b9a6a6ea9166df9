/*
 * Keeps a hog-app level computed by HogAppRanker and tells listeners when it changes. The level is
 * recalculated on the TaskExecutor handler whenever a listener is added, refresh() is called, or
 * the RefreshTimer ticks between start() and stop(). A changed value is stored under the object's
 * lock, and listeners are notified through a separately posted task.
 */
package com.zenrivio.assistant.sensors;

import android.content.Context;
import android.os.Handler;

import com.zenrivio.android.collect.ListItemStore;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.batteryadvisor.rank.HogAppRanker;
import com.zenrivio.utils.PeriodicTask;

public class HogSensor implements SensorSource {

    private Handler handler;
    /**
     * 300000 ms, i.e. five minutes between timer refreshes.
     */
    private final long interval = 300000;
    private Context context;

    /**
     * Volatile so getLevel() can read it without the lock; it stays 0 until the first ranking
     * finishes.
     */
    private volatile int level;

    private RefreshTimer timer;
    private ListItemStore<StateListener> listeners;

    public HogSensor() {
        handler = TaskExecutor.getHandler();
        timer = new RefreshTimer(handler);
        listeners = new ListItemStore<StateListener>();
    }

    private synchronized void updateLevel(int newLevel) {
        if (this.level != newLevel) {
            this.level = newLevel;
            TaskExecutor.post(new Runnable() {

                @Override
                public void run() {
                    for (StateListener listener : listeners.getItems()) {
                        listener.onStateChanged();
                    }
                }
            });
        }
    }

    /**
     * Runs the ranking on the handler, not on the caller's thread; context must already be set by
     * setContext().
     */
    private void refreshLevel() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int level = new HogAppRanker().getHogLevel(context);
                updateLevel(level);
            }
        });
    }

    @Override
    public String getKey() {
        return "hog_apps";
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void addListener(StateListener listener) {
        if (listener != null) {
            listeners.add(listener);

            // A new listener triggers a fresh calculation, so it soon gets a current value instead
            // of waiting for the next tick.
            refreshLevel();
        }
    }

    @Override
    public void refresh() {
        refreshLevel();
    }

    @Override
    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void pause() {

    }

    @Override
    public void start() {
        timer.start();
    }

    @Override
    public void stop() {
        timer.stop();
    }

    public int getLevel() {
        return level;
    }

    private class RefreshTimer extends PeriodicTask {

        protected RefreshTimer(Handler handler) {
            this.handler = handler;
        }

        @Override
        protected void onStart(TaskRunnable task) {
            task.setDelay(interval);
        }

        @Override
        protected void onTick(TaskRunnable task) {
            refreshLevel();
        }

        @Override
        protected void onStop(TaskRunnable task) {

        }

    }
}
