package com.zenrivio.fragment.toolkit;

/**
 * An item whose background depends on its place in a list: 0 middle, 1 first, 2 last, 3 single.
 */
public interface BackgroundAdjustable {
    void setBackgroundPosition(int position);
}
