package com.zenrivio.widget;

import java.util.Observable;

/**
 * Whether the app's widgets are blocked (a "widget.block." flag of {@link WidgetManager} is set);
 * observers hear of each change.
 */
public final class WidgetBlockMonitor extends Observable {
    private static final WidgetBlockMonitor instance = new WidgetBlockMonitor();

    private WidgetBlockMonitor() {
    }

    public static WidgetBlockMonitor getInstance() {
        return instance;
    }

    public boolean isBlocked() {
        return WidgetManager.getInstance().hasFlagWithPrefix("widget.block.");
    }

    void onFlagChanged() {
        setChanged();
        notifyObservers();
    }
}
