/*
 * Coalesces change notifications. scheduleDispatch posts one shared runnable to a handler, and
 * when that runnable runs it calls onChanged on every registered observer. The dispatchPending
 * flag is guarded by the runnable's own monitor in both places. It keeps at most one dispatch
 * queued, however often scheduleDispatch is called before the dispatch runs.
 */
package com.zenrivio.utils;

import android.os.Handler;

import com.zenrivio.android.collect.ListItemStore;
import com.zenrivio.android.collect.ItemStore;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableHandler;

public class AsyncChangeObservable<T extends ChangeObserver> {
    private boolean dispatchPending = false;
    private final ItemStore<ChangeObserver> observers;
    private final Handler handler;
    private final Runnable dispatchRunnable = new Runnable() {
        public void run() {
            boolean pending;
            // Inside the anonymous class, this is the runnable itself, the same monitor that
            // scheduleDispatch locks. The flag is cleared before notifying, so a change made
            // during the callbacks can queue a fresh dispatch.
            synchronized(this) {
                pending = AsyncChangeObservable.this.dispatchPending;
                AsyncChangeObservable.this.dispatchPending = false;
            }

            if(pending) {
                for(ChangeObserver observer : AsyncChangeObservable.this.observers.getItems()) {
                    // A failing observer is logged and does not stop the remaining observers from
                    // being notified.
                    try {
                        observer.onChanged();
                    } catch (Exception e) {
                        Log2.warn("AsyncChangeObservable", "dispatchChange()", e);
                    }
                }
            }

        }
    };

    public AsyncChangeObservable() {
        this(new ListItemStore());
    }

    public AsyncChangeObservable(int initialCapacity) {
        this(new ListItemStore(initialCapacity));
    }

    public AsyncChangeObservable(ItemStore<ChangeObserver> store) {
        this.observers = store;
        this.handler = TaskExecutor.createHandler();
        if(this.handler instanceof TraceableHandler) {
            ((TraceableHandler)this.handler).setTrace("comm", "aync_observable");
        }

    }

    public void registerObserver(T observer) {
        this.observers.add(observer);
    }

    public void unregisterObserver(T observer) {
        this.observers.remove(observer);
    }

    public void scheduleDispatch() {
        synchronized(this.dispatchRunnable) {
            // Nothing is posted when there are no observers. The flag takes the result of post, so
            // a rejected post leaves it false and the next call tries again.
            if(!this.dispatchPending && this.observers.size() != 0) {
                this.dispatchPending = this.handler.post(this.dispatchRunnable);
            }

        }
    }
}
