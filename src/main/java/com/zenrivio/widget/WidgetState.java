package com.zenrivio.widget;

import android.content.Context;

/**
 * The widgets' shared state: the application context they work in, set once by the assistant.
 */
public final class WidgetState {
    private static final WidgetState instance = new WidgetState();
    private Context context;

    private WidgetState() {
    }

    public static WidgetState getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }
    }
}
