package com.zenrivio.batteryadvisor.newmode;

import java.util.ArrayList;
import java.util.List;

public class OptimizationGroup {
    private final String name;
    private final List<OptimizationItem> items = new ArrayList<OptimizationItem>();

    public OptimizationGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<OptimizationItem> getItems() {
        return items;
    }

    public void addItem(OptimizationItem item) {
        items.add(item);
    }
}
