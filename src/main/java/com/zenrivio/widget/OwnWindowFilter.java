package com.zenrivio.widget;

import android.content.Context;

/**
 * Tells the app's own overlay windows (views marked {@link OwnWindow}) apart from the apps in
 * front, so the window monitors do not take them for a new top app.
 */
public final class OwnWindowFilter {
    /** Marks a view class whose window belongs to this app. */
    public interface OwnWindow {
    }

    private static final OwnWindowFilter instance = new OwnWindowFilter();

    private OwnWindowFilter() {
    }

    public static OwnWindowFilter getInstance() {
        return instance;
    }

    public boolean isOwnWindow(Context context, String packageName, String className) {
        if (!context.getPackageName().equals(packageName) || className == null) {
            return false;
        }
        try {
            return OwnWindow.class.isAssignableFrom(Class.forName(className, false, OwnWindowFilter.class.getClassLoader()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
