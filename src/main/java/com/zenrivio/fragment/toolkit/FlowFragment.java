/*
 * Runs the group's nested task fragments one after another. After inflation it registers itself as
 * the listener of every child that is a TaskFragment2. runCurrentTask starts the child at
 * currentIndex, skipping any child that is not a task, and onTaskFinished moves to the next step
 * only when the finished fragment is the current one. When no task remains, finish2 posts a
 * notification to its own listeners on the UI thread, so a flow can itself be one step of an outer
 * flow. currentIndex is saved with the instance state and read back before the children are
 * inflated again.
 */
package com.zenrivio.fragment.toolkit;

import android.os.Bundle;
import android.util.Log;

import com.zenrivio.android.collect.ListItemStore;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.fragment.FragmentWrapper;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;

/**
 * A fragment that organize a sequential list of tasks, and listen on the
 * finished of every single task automatically
 */
public class FlowFragment extends GroupFragment implements TaskFragment2,
        TaskFragment2.TaskListener {
    /**
     * Listeners are held weakly, so this flow does not keep them alive; one that has been
     * collected is skipped when the flow finishes.
     */
    private final ListItemStore<WeakReference> listeners = new ListItemStore<WeakReference>(
            1);
    /**
     * Position in the group's items, which counts every item and not only tasks; it equals
     * getItemCount() once the flow is done.
     */
    private int currentIndex = 0;

    /**
     * @see com.zenrivio.fragment.toolkit.NestedFragment#onPostInflation(boolean)
     */
    @Override
    protected void onPostInflation(boolean arg0) {
        super.onPostInflation(arg0);

        Log2.debug("FlowFragment", "onPostInflation()");
        int count = getItemCount();
        // register myself as a listener once the task is finished
        FragmentWrapper wrapper = null;
        Object fragment = null;
        TaskFragment2 task = null;
        for (int i = 0; i < count; i++) {
            wrapper = getItem(i);
            fragment = wrapper.getFragment();
            // Children that are not tasks are not observed here, and runCurrentTask steps over
            // them.
            if (!(fragment instanceof TaskFragment2)) {
                continue;
            }
            task = (TaskFragment2) fragment;
            task.addListener(this);
        }
    }

    /**
     * Finishes the flow and notifies its listeners.
     */
    public void finish2() {
        if (Log2.isLoggable("FlowFragment", Log.DEBUG)) {
            Log2.debug("FlowFragment", "finish(), this = "
                    + getClass().getName());
        }

        // notify the listeners
        if (listeners.size() > 0) {
            // The notification runs later on the UI thread, not inside finish2, so listeners see
            // this flow after the current call chain has returned.
            UiThread.post(new Runnable() {

                @Override
                public void run() {
                    Collection<WeakReference> items = listeners.getItems();
                    for (Iterator<WeakReference> it = items.iterator(); it
                            .hasNext();) {
                        WeakReference wr = it.next();
                        TaskListener listener = (TaskListener) wr.get();
                        if (listener != null) {
                            // An outer FlowFragment compares getFragment() of this wrapper with
                            // its own current item, so the wrapper must hold this very instance.
                            listener.onTaskFinished(new FragmentWrapper(
                                    FlowFragment.this));
                        }
                    }
                }

            });
        }
    }

    /**
     * @see com.zenrivio.fragment.toolkit.NestedFragment#onActivityCreated2(android.os.Bundle)
     */
    @Override
    public void onActivityCreated2(Bundle arg0) {
        if (arg0 != null) {
            // getInt returns 0 when the key is absent. The index is restored before super inflates
            // the children, so it is already set when runCurrentTask is next called.
            currentIndex = arg0.getInt("mfe:flow:savedStepIndex");
            if (Log2.isLoggable("FlowFragment", Log.DEBUG)) {
                Log2.debug("FlowFragment", "Restored: currentIndex = "
                        + String.valueOf(currentIndex));
            }
        }
        super.onActivityCreated2(arg0);
    }

    /**
     * @see com.zenrivio.fragment.toolkit.TaskFragment2#runCurrentTask()
     */
    @Override
    public void runCurrentTask() {
        int count = getItemCount();
        TaskFragment2 task = null;
        // For example, items [menu, taskA, taskB] with currentIndex 0: index 0 is skipped,
        // currentIndex becomes 1, and taskA runs. If currentIndex already equals count, task stays
        // null and the flow finishes.
        while (currentIndex < count) {
            Object fragment = getItem(currentIndex).getFragment();
            if (fragment instanceof TaskFragment2) {
                task = (TaskFragment2) fragment;
                break;
            } else {
                currentIndex++;
            }
        }

        if (task != null) {
            if (Log2.isLoggable("FlowFragment", Log.DEBUG)) {
                Log2.debug("FlowFragment", "Execute task("
                        + String.valueOf(currentIndex) + "): "
                        + task.toString());
            }
            task.runCurrentTask();
        } else {
            Log2.debug("FlowFragment", "Flow is finished.");
            finish2();
        }
    }

    /**
     * @see com.zenrivio.fragment.toolkit.TaskFragment2.TaskListener#onTaskFinished(com.zenrivio.fragment.FragmentWrapper)
     */
    @Override
    public void onTaskFinished(FragmentWrapper task) {
        Object taskFragment = task.getFragment();
        // getItem returns null for an index out of range, such as a report that arrives after the
        // flow has passed its last item.
        FragmentWrapper currentTask = getItem(currentIndex);
        if (currentTask == null) {
            Log2.error("FlowFragment",
                    "onFinished: current task is null, returning");
            return;
        }

        Object currentFragment = currentTask.getFragment();
        if (Log2.isLoggable("FlowFragment", Log.DEBUG)) {
            Log2.debug(
                    "FlowFragment",
                    "onFinished(" + taskFragment.toString()
                            + "), currentIndex = " + String.valueOf(currentIndex)
                            + ", task = "
                            + ((currentFragment != null) ? currentFragment.toString() : "null"));
        }

        // A report from any fragment other than the current one is ignored, so a late or repeated
        // report does not skip a step.
        if (currentFragment == taskFragment) {
            currentIndex++;
            runCurrentTask();
        }
    }

    /**
     * @see com.zenrivio.fragment.toolkit.TaskFragment2#addListener(com.zenrivio.fragment.toolkit.TaskFragment2.TaskListener)
     */
    @Override
    public void addListener(TaskListener listener) {
        listeners.add(new WeakReference(listener));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Same key that onActivityCreated2 reads back.
        outState.putInt("mfe:flow:savedStepIndex", currentIndex);
    }

}
