package com.zenrivio.fragment.toolkit;

/**
 * A fragment with a display priority, which a banner compares with its own.
 */
public interface PrioritizedFragment {
    int getPriority();
}
