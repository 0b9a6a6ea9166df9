package com.zenrivio.android.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * An {@link EditableStorage} kept in the shared preferences file of the storage's name.
 * Subclasses upgrade their values in {@link #upgrade(int, int)}.
 */
public class PreferenceSettings implements EditableStorage, SharedPreferences.OnSharedPreferenceChangeListener {
    private final Context context;
    private final String name;
    private final Set<ChangeListener> listeners = new CopyOnWriteArraySet<ChangeListener>();
    private volatile boolean initialized = false;

    public PreferenceSettings(Context context, String name) {
        this.context = context.getApplicationContext();
        this.name = name;
    }

    protected final Context getContext() {
        return context;
    }

    protected SharedPreferences getPreferences() {
        return preferences != null ? preferences : context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void upgrade(int fromVersion, int toVersion) {
    }

    @Override
    public void initialize() {
        initialized = true;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public Editor getEditor() {
        final SharedPreferences.Editor editor = getPreferences().edit();
        return new Editor() {
            @Override
            public Editor putString(String key, String value) {
                editor.putString(key, value);
                return this;
            }

            @Override
            public Editor putStringSet(String key, Set<String> values) {
                editor.putStringSet(key, values);
                return this;
            }

            @Override
            public Editor putInt(String key, int value) {
                editor.putInt(key, value);
                return this;
            }

            @Override
            public Editor putLong(String key, long value) {
                editor.putLong(key, value);
                return this;
            }

            @Override
            public Editor putFloat(String key, float value) {
                editor.putFloat(key, value);
                return this;
            }

            @Override
            public Editor putBoolean(String key, boolean value) {
                editor.putBoolean(key, value);
                return this;
            }

            @Override
            public Editor remove(String key) {
                editor.remove(key);
                return this;
            }

            @Override
            public Editor clear() {
                editor.clear();
                return this;
            }

            @Override
            public boolean commit() {
                return editor.commit();
            }

            @Override
            public void apply() {
                editor.apply();
            }

            @Override
            public EditableStorage getStorage() {
                return PreferenceSettings.this;
            }
        };
    }

    @Override
    public String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    @Override
    public long getLong3(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    @Override
    public int getInt2(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    @Override
    public float getFloat2(String key, float defaultValue) {
        return getPreferences().getFloat(key, defaultValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    @Override
    public boolean contains(String key) {
        return getPreferences().contains(key);
    }

    /** Removes every value of this storage. */
    public void clear() {
        getPreferences().edit().clear().commit();
    }

    @Override
    public void addListener(ChangeListener listener) {
        if (listeners.isEmpty()) {
            getPreferences().registerOnSharedPreferenceChangeListener(this);
        }
        listeners.add(listener);
    }

    @Override
    public void removeListener(ChangeListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        for (ChangeListener listener : listeners) {
            listener.onStorageChanged(this, key);
        }
    }

    private SharedPreferences preferences;

    /** A storage of the given name kept in the given shared preferences. */
    public PreferenceSettings(Context context, String name, SharedPreferences preferences) {
        this(context, name);
        this.preferences = preferences;
    }

    /** Tells the listeners that any value may have changed. */
    protected void updateAttributes() {
        onSharedPreferenceChanged(getPreferences(), null);
    }
}
