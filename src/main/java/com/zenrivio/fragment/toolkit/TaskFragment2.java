package com.zenrivio.fragment.toolkit;

import com.zenrivio.fragment.FragmentWrapper;

/**
 * A task that runs and tells its listeners when it is finished.
 */
public interface TaskFragment2 {

    interface TaskListener {
        void onTaskFinished(FragmentWrapper task);
    }

    void runCurrentTask();

    void addListener(TaskListener listener);
}
