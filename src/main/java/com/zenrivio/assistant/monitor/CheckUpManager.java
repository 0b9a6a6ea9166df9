package com.zenrivio.assistant.monitor;

import android.content.Context;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.floatingwindow.FeatureStatusMonitor;
import com.zenrivio.floatingwindow.StatusManager;

/**
 * The assistant's check-up: the status monitors (memory, threats, notable apps, battery) report
 * their state here, under the share triggers' uris, to {@link StatusManager}, and their periodic
 * checks run on one handler. {@link #release()} stops them when the assistant is disabled.
 */
public final class CheckUpManager {
    private static volatile CheckUpManager instance = null;

    private final Context context;

    private CheckUpManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static CheckUpManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CheckUpManager.class) {
                if (instance == null) {
                    instance = new CheckUpManager(context);
                }
            }
        }
        return instance;
    }

    /** Forgets the check-up; its pending checks are dropped. */
    public static void release() {
        synchronized (CheckUpManager.class) {
            if (instance != null) {
                TaskExecutor.getHandler().removeCallbacksAndMessages(instance);
                instance = null;
            }
        }
    }

    /** Runs the monitor's check now and then every periodMs while it stays active. */
    void schedule(final Monitor monitor, final long periodMs) {
        TaskExecutor.getHandler().postAtTime(new Runnable() {
            @Override
            public void run() {
                if (monitor.isActive()) {
                    monitor.check();
                    TaskExecutor.getHandler().postAtTime(this, CheckUpManager.this,
                            android.os.SystemClock.uptimeMillis() + periodMs);
                }
            }
        }, this, android.os.SystemClock.uptimeMillis());
    }

    /** A status monitor of the check-up: its status, kept under its uri in StatusManager. */
    abstract static class Monitor extends FeatureStatusMonitor {
        protected final Context context;
        private final String uri;
        private volatile StatusManager.Status status = StatusManager.Status.Unknown;

        Monitor(Context context, int id, String uri) {
            super(context, id);
            this.context = context.getApplicationContext();
            this.uri = uri;
        }

        /** Reads the state again and reports it through setStatus. */
        abstract void check();

        @Override
        public StatusManager.Status getStatus() {
            return status;
        }

        /** Keeps the status, hands it to StatusManager and tells the listeners of a change. */
        protected void setStatus(StatusManager.Status newStatus) {
            StatusManager.Status old = status;
            status = newStatus;
            StatusManager.getInstance(context).updateUriStatus(uri, newStatus);
            if (old != newStatus) {
                notifyListeners();
            }
        }

        @Override
        protected void onDeactivated() {
            status = StatusManager.Status.Unknown;
            StatusManager.getInstance(context).updateUriStatus(uri, StatusManager.Status.Idle);
        }
    }
}
