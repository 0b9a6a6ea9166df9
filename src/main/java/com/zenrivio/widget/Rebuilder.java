package com.zenrivio.widget;

/**
 * A screen that is told when its content must be rebuilt.
 */
public final class Rebuilder {

    private Rebuilder() {
    }

    public interface RebuildListener {
        void ensureRebuildTask();
    }
}
