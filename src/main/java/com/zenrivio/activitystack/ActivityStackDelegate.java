/*
 * Forwards each ActivityStack call to the framework item that FrameworkManager finds under the
 * name ActivityStackImpl.getName2 returns. The lookup happens once, in the constructor. When it
 * yields null, every method logs a warning and does nothing, and the two getters return 0, which
 * callers read as no main task or no session.
 */
package com.zenrivio.activitystack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.framework.FrameworkManager;

/**
 * Hooks into the Activity Stack framework item
 *
 */
public final class ActivityStackDelegate implements ActivityStack {
    /**
     * Null when no item was found. Because it is final, this delegate never sees an item that is
     * registered later.
     */
    private final ActivityStack impl;

    public ActivityStackDelegate(Context context) {
        // The cast requires that whatever is registered under this name implements ActivityStack;
        // anything else throws ClassCastException here.
        impl = (ActivityStack) FrameworkManager.getInstance(context).findItem("mfe.activity_stack");
        if (impl == null) {
            Log2.warn("ActivityStackDelegate", "Implementation not found.");
        }
    }

    @Override
    public void moveMainTaskToFront() {
        if (impl != null) {
            impl.moveMainTaskToFront();
        } else {
            Log2.warn("ActivityStackDelegate", "moveMainTaskToFront() do nothing.");
        }
    }

    @Override
    public int numberOfActivitiesInMainTask() {
        if (impl != null) {
            return impl.numberOfActivitiesInMainTask();
        } else {
            // Zero is the same answer the implementation gives when no main task is set.
            Log2.warn("ActivityStackDelegate", "numberOfActivitiesInMainTask() returng 0.");
            return 0;
        }
    }

    @Override
    public void pushActivity2(Activity activity) {
        if (impl != null) {
            impl.pushActivity2(activity);
        } else {
            Log2.warn("ActivityStackDelegate", "pushActivity() do nothing.");
        }
    }

    @Override
    public void startActivity2(Intent intent, boolean forceNewTask) {
        if (impl != null) {
            impl.startActivity2(intent, forceNewTask);
        } else {
            // The intent is dropped, so no activity starts, even when the caller asked for a new
            // task.
            Log2.warn("ActivityStackDelegate", "startActivity() do nothing.");
        }
    }

    @Override
    public void finishActivities(ActivityFilter filter) {
        if (impl != null) {
            impl.finishActivities(filter);
        } else {
            Log2.warn("ActivityStackDelegate", "finishActivities() do nothing.");
        }
    }

    @Override
    public void popActivity(Activity activity) {
        if (impl != null) {
            impl.popActivity(activity);
        } else {
            Log2.warn("ActivityStackDelegate", "popActivity() do nothing.");
        }
    }

    @Override
    public long getSessionStartTime() {
        if (impl != null) {
            return impl.getSessionStartTime();
        } else {
            Log2.warn("ActivityStackDelegate", "getSessionStartTime() returing 0.");
            // Zero is the value meaning no foreground session, so callers see none.
            return 0;
        }
    }

    @Override
    public void markActivityVisible(Activity activity) {
        if (impl != null) {
            impl.markActivityVisible(activity);
        } else {
            Log2.warn("ActivityStackDelegate", "markActivityVisible() do nothing.");
        }
    }

    @Override
    public void markActivityInvisible(Activity activity) {
        if (impl != null) {
            impl.markActivityInvisible(activity);
        } else {
            Log2.warn("ActivityStackDelegate", "markActivityInvisible() do nothing.");
        }
    }

}
