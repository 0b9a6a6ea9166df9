package com.zenrivio.batteryadvisor.newmode;

/**
 * A named rule of a category ("auto" for the auto-extend rules).
 */
public class ActionEntry {
    private final String name;
    private final String category;
    private final Action action;

    public ActionEntry(String name, String category, Action action) {
        this.name = name;
        this.category = category;
        this.action = action;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public Action getAction() {
        return action;
    }
}
