/*
 * Base class for sources that pass Bundles to registered listeners: subclasses supply initialize,
 * release and the shouldCollect filter, and call notifyListeners, which queues one TaskExecutor
 * task per accepted listener.
 */
package com.zenrivio.collect;

import android.content.Context;
import android.os.Bundle;

import com.zenrivio.android.collect.ItemStore;
import com.zenrivio.android.collect.ListItemStore;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.TraceableRunnable;

public abstract class BundleCollector {

    protected Context appContext;

    protected ItemStore<BundleListener> listeners;

    protected abstract void initialize();
    protected abstract void release();

    public abstract boolean shouldCollect(Bundle bundle);

    /**
     * Keeps only the application context; with a null context appContext stays null.
     */
    public BundleCollector(Context context) {
        if (context != null) {
            this.appContext = context.getApplicationContext();
        }
    }

    protected void notifyListeners(final Bundle bundle) {
        if (listeners != null && listeners.size() > 0) {
            for (final BundleListener listener : listeners.getItems()) {
                // shouldCollect runs once per non-null listener, so three listeners mean three
                // checks of the same bundle; exceptions a listener throws are swallowed inside its
                // task.
                if (listener != null && shouldCollect(bundle)) {

                    TaskExecutor.execute(new TraceableRunnable("BA", "collect") {
                        @Override
                        public void run() {
                            try {
                                listener.onBundleReady(bundle);
                            } catch (Exception ignored) {
                                // ignored
                            }
                        }
                    });
                }
            }
        }
    }

    public void addListener(BundleListener listener) {
        // The store is created on first add, and an already registered listener is not added
        // again.
        if (listeners == null) {
            listeners = new ListItemStore<>();
        }

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(BundleListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }
}
