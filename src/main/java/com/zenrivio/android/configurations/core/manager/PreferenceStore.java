/*
 * Wraps one private SharedPreferences file with typed getters and setters, and each read takes a
 * default. The SharedPreferences and its Editor are static, so each construction replaces them for
 * every instance. ConfigurationRegistry builds an instance in init, and ConfigLoader and
 * ConfigManager reach it through getPreferences.
 */
package com.zenrivio.android.configurations.core.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class PreferenceStore {
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;

    public PreferenceStore(Context context) {
        prefs = context.getSharedPreferences(
                "MONETIZATION_PREFERENCES",
                Context.MODE_PRIVATE);

        // One editor is reused for all writes; each put calls apply, which updates the in-memory
        // values at once and writes to disk in the background.
        editor = prefs.edit();
    }

    public int getInt(String key, int def) {
        synchronized(this) {
            return prefs.getInt(key, def);
        }
    }

    public long getLong(String key, long def) {
        synchronized(this) {
            return prefs.getLong(key, def);
        }
    }

    public String getString(String key, String def) {
        synchronized(this) {
            return prefs.getString(key, def);
        }
    }

    public Set<String> getStringSet(String key, Set<String> def) {
        synchronized(this) {
            return prefs.getStringSet(key, def);
        }
    }

    public boolean getBoolean(String key, boolean def) {
        synchronized(this) {
            return prefs.getBoolean(key, def);
        }
    }

    public void putInt(String key, int value) {
        synchronized(this) {
            editor.putInt(key, value);
            editor.apply();
        }
    }

    public void putLong(String key, long value) {
        synchronized(this) {
            editor.putLong(key, value);
            editor.apply();
        }
    }

    /**
     * Passing a null value removes the key, as SharedPreferences.Editor.putString does, so a later
     * getSavedConfig sees null again.
     */
    public void putString(String key, String value) {
        synchronized(this) {
            editor.putString(key, value);
            editor.apply();
        }
    }

    public void putStringSet(String key, Set<String> value) {
        synchronized(this) {
            editor.putStringSet(key, value);
            editor.apply();
        }
    }

    public void putBoolean(String key, boolean value) {
        synchronized(this) {
            editor.putBoolean(key, value);
            editor.apply();
        }
    }
}
