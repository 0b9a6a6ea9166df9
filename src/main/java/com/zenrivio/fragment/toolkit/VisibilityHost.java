package com.zenrivio.fragment.toolkit;

import com.zenrivio.fragment.FragmentWrapper;

/**
 * A fragment that can hide or show itself and tells its container about it.
 */
public interface VisibilityHost {

    interface VisibilityListener {
        void updateTaskVisibility(FragmentWrapper task);
    }

    void setVisibilityListener(VisibilityListener listener);
}
