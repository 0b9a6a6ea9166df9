package com.zenrivio.utils.index;

import java.util.HashMap;
import java.util.Map;

public class DefaultNumberMaskIndex implements NumberMaskIndex {
    private final Map<String, Integer> masks = new HashMap<String, Integer>();

    @Override
    public void add(String number, int mask) {
        Integer old = masks.get(number);
        masks.put(number, (old == null ? 0 : old) | mask);
    }

    @Override
    public void remove(String number, int mask) {
        Integer old = masks.get(number);
        if (old != null) {
            int left = old & ~mask;
            if (left == 0) {
                masks.remove(number);
            } else {
                masks.put(number, left);
            }
        }
    }

    @Override
    public boolean contains(String number, int mask) {
        Integer old = masks.get(number);
        return old != null && (old & mask) != 0;
    }

    @Override
    public void clear() {
        masks.clear();
    }
}
