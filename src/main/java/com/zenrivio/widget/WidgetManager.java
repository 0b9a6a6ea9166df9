package com.zenrivio.widget;

import java.util.HashMap;
import java.util.Map;

/**
 * Flags that other parts set on the app's widgets; the "widget.block." ones (for example
 * "widget.block.lockscreen" while the anti-theft lock screen shows) hide them.
 */
public final class WidgetManager {
    private static final WidgetManager instance = new WidgetManager();
    private final Map<String, Boolean> flags = new HashMap<String, Boolean>();

    private WidgetManager() {
    }

    public static WidgetManager getInstance() {
        return instance;
    }

    public void setFlag(String key, boolean value) {
        Boolean old;
        synchronized (flags) {
            old = flags.put(key, value);
        }
        if (old == null ? value : old != value) {
            WidgetBlockMonitor.getInstance().onFlagChanged();
        }
    }

    boolean hasFlagWithPrefix(String prefix) {
        synchronized (flags) {
            for (Map.Entry<String, Boolean> flag : flags.entrySet()) {
                if (flag.getKey().startsWith(prefix) && flag.getValue()) {
                    return true;
                }
            }
        }
        return false;
    }
}
