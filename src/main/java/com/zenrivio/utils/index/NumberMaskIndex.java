package com.zenrivio.utils.index;

/** In-memory index of numbers, each with a mask of the kinds (bits) it is listed for. */
public interface NumberMaskIndex {
    void add(String number, int mask);

    void remove(String number, int mask);

    /** True when the number is listed for any of the mask's bits. */
    boolean contains(String number, int mask);

    void clear();
}
