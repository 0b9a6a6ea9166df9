package com.zenrivio.fragment.toolkit;

import com.zenrivio.android.collect.ListItemStore;
import com.zenrivio.fragment.FragmentWrapper;

import java.util.Iterator;

/**
 * A fragment without a view that runs one step of a flow: runTask does the work and calls
 * finishTask, which tells the listeners.
 */
public class TaskFragment extends BaseFragment implements TaskFragment2 {

    private final ListItemStore<TaskListener> listeners = new ListItemStore<TaskListener>(1);

    private boolean finished = false;

    @Override
    public void addListener(TaskListener listener) {
        listeners.add(listener);
    }

    @Override
    public void runCurrentTask() {
        finished = false;
        runTask();
    }

    /**
     * The work of the task; the default finishes at once.
     */
    public void runTask() {
        finishTask();
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Marks the task finished and tells each listener, in the order they were added.
     */
    public void finishTask() {
        finished = true;
        for (Iterator<TaskListener> it = listeners.getItems().iterator(); it.hasNext();) {
            it.next().onTaskFinished(new FragmentWrapper(this));
        }
    }
}
