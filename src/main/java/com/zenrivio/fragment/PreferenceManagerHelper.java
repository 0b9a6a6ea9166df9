package com.zenrivio.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Drives a platform PreferenceManager for a fragment, as a preference activity does, through the
 * manager's non-public members.
 */
public class PreferenceManagerHelper {

    private final PreferenceManager manager;

    public PreferenceManagerHelper(Activity activity, int firstRequestCode) {
        try {
            Constructor<PreferenceManager> ctor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            ctor.setAccessible(true);
            manager = ctor.newInstance(activity, firstRequestCode);
        } catch (Exception e) {
            throw new IllegalStateException("PreferenceManager", e);
        }
    }

    private Object call(String name, Class<?>[] types, Object... args)
            throws IllegalAccessException, InvocationTargetException {
        try {
            Method m = PreferenceManager.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(manager, args);
        } catch (NoSuchMethodException e) {
            throw new IllegalAccessException(name);
        }
    }

    private Object callQuietly(String name, Class<?>[] types, Object... args) {
        try {
            return call(name, types, args);
        } catch (Exception e) {
            return null;
        }
    }

    public PreferenceManager getPreferenceManager() {
        return manager;
    }

    /**
     * Sets the root screen; true when it changed.
     */
    public boolean setPreferences(PreferenceScreen screen) {
        Object changed = callQuietly("setPreferences", new Class<?>[] {PreferenceScreen.class}, screen);
        return Boolean.TRUE.equals(changed);
    }

    public PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) callQuietly("getPreferenceScreen", new Class<?>[0]);
    }

    /**
     * Inflates the preferences XML into root (a new screen when root is null).
     */
    public PreferenceScreen inflateFromResource(Context context, int resId, PreferenceScreen root)
            throws IllegalAccessException, InvocationTargetException {
        return (PreferenceScreen) call("inflateFromResource",
                new Class<?>[] {Context.class, int.class, PreferenceScreen.class}, context, resId, root);
    }

    public Preference findPreference(CharSequence key) {
        return manager.findPreference(key);
    }

    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        callQuietly("dispatchActivityResult", new Class<?>[] {int.class, int.class, Intent.class},
                requestCode, resultCode, data);
    }

    /**
     * Tells the preferences that the screen has stopped.
     */
    public void dispatchStart() {
        callQuietly("dispatchActivityStop", new Class<?>[0]);
    }

    /**
     * Tells the preferences that the screen is destroyed.
     */
    public void dispatchStop() {
        callQuietly("dispatchActivityDestroy", new Class<?>[0]);
    }
}
