/*
 * Answers typed configuration lookups by asking a priority-ordered list of sources, falling back
 * to values in the saved default config JSON. init reads the configManagers array from that JSON,
 * sorts the entries by descending priority, then loads each named class by reflection and
 * initialises it with the context. Lookups try the sources in that order and move on when one
 * throws ConfigurationNotFoundException. syncAll and isSyncCompleted fan out to the same list.
 */
package com.zenrivio.android.configurations.core.manager;

import android.content.Context;

import com.zenrivio.android.configurations.core.ConfigurationRegistry;
import com.zenrivio.android.configurations.core.exceptions.ConfigurationNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {
    private static final String TAG = ConfigManager.class.getSimpleName();
    private Context context;
    private List<ConfigSource> sources;

    public ConfigManager(Context context) {
        this.context = context;
    }

    /**
     * One configManagers entry: the class name to load and its priority, which stays 0 when the
     * entry has none.
     */
    public class ConfigManagerInfo {
        String name;
        int priority;
    }

    /**
     * Returns the key's string from the saved JSON, or an empty string when no config is saved,
     * the key is missing or the JSON cannot be parsed.
     */
    private String getDefaultString(String key) {
        String defConfig = getPreferences().getString("firebase_default_config", null);

        if (defConfig != null) {
            try {
                JSONObject configs = new JSONObject(defConfig);

                if (configs.has(key))
                    return configs.getString(key);
            } catch (JSONException e) { }
        }

        return "";
    }

    private boolean getDefaultBoolean(String key) {
        String defConfig = getPreferences().getString("firebase_default_config", null);

        if (defConfig != null) {
            try {
                JSONObject configs = new JSONObject(defConfig);

                if (configs.has(key))
                    return configs.getBoolean(key);
            } catch (JSONException e) { }
        }

        return false;
    }

    /**
     * Same lookup for longs; -999999 is returned when the value cannot be found or read.
     */
    private long getDefaultLong(String key) {
        String defConfig = getPreferences().getString("firebase_default_config", null);
        long lVal = -999999L;

        if (defConfig != null) {
            try {
                JSONObject configs = new JSONObject(defConfig);

                if (configs.has(key))
                    lVal = configs.getLong(key);
            } catch (JSONException e) { }
        }

        return lVal;
    }

    /**
     * The named class needs a public no-argument constructor and must implement ConfigSource.
     */
    public ConfigSource instantiateSource(List<ConfigManagerInfo> configurationManagers, int nIndex)
        throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        return  (ConfigSource) (Class.forName(configurationManagers.get(nIndex).name).newInstance());
    }

    /**
     * The first source that has the key wins. E.g. with sources ordered [A, B], a key missing in A
     * but present in B returns B's value, and a key found in neither falls through to the default.
     */
    public String getString(String key) {
        if (sources != null) {
            for (int i = 0; i < sources.size(); i++) {
                try {
                    return sources.get(i).getString(key);
                } catch (ConfigurationNotFoundException e) {
                }
            }
        }

        return getDefaultString(key);
    }

    /**
     * Returns null when no config is saved or it is empty, and an empty list when the config has
     * no configManagers key; on a JSON error it returns the entries parsed so far.
     */
    public List<ConfigManagerInfo> readManagerInfos() {
        List<ConfigManagerInfo> infos = new ArrayList<>();
        String defConfig = getPreferences().getString("firebase_default_config", null);

        try {
            if (defConfig == null || defConfig.equals(""))
                return null;

            JSONObject configs = new JSONObject(defConfig);
            if (configs.has("configManagers")) {
                JSONArray jConfigManagers = configs.getJSONArray("configManagers");
                for (int i = 0; i < jConfigManagers.length(); i++) {
                    JSONObject jConfMng = jConfigManagers.getJSONObject(i);
                    ConfigManagerInfo info = new ConfigManagerInfo();
                    if (jConfMng.has("name"))
                        info.name = jConfMng.getString("name");
                    if (jConfMng.has("priority"))
                        info.priority = jConfMng.getInt("priority");
                    infos.add(info);
                }
            }
        } catch (JSONException e) { }


        return infos;
    }

    /**
     * Each source gets initConfig before it is added. An exception from any class aborts the whole
     * list, so init leaves its sources field unchanged.
     */
    public List<ConfigSource> createSources(List<ConfigManagerInfo> infos)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        List<ConfigSource> cfgSources = null;
        if (infos == null)
            return null;

        if ((cfgSources == null) && (infos != null))
            cfgSources = new ArrayList<>();

        if (cfgSources != null) {
            for (int i = 0; i < infos.size(); i++) {
                ConfigSource source = instantiateSource(infos, i);

                source.initConfig(this.context);
                cfgSources.add(source);
            }
        }

        return cfgSources;
    }

    public void init(Context context) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        this.context = context;

        List<ConfigManagerInfo> configurationManagers = readManagerInfos();

        sortByPriority(configurationManagers);

        sources = createSources(configurationManagers);
    }

    public PreferenceStore getPreferences() {
        return ConfigurationRegistry.getPreferences();
    }

    /**
     * Sorts highest priority first: priorities 1, 5, 3 come out as 5, 3, 1. A null list is left
     * alone.
     */
    public void sortByPriority(List<ConfigManagerInfo> cfgInfos) {
        if (cfgInfos != null) {
            Collections.sort(cfgInfos, new Comparator<ConfigManagerInfo>() {
                @Override
                public int compare(ConfigManagerInfo p0, ConfigManagerInfo p1) {
                    return p1.priority - p0.priority;
                }
            });
        }
    }

    /**
     * Unlike a missing key, a ClassCastException from a source returns the default at once instead
     * of trying the next source.
     */
    public boolean getBoolean(String key) {
        if (sources != null) {
            for (int i = 0; i < sources.size(); i++) {
                try {
                    return sources.get(i).getBoolean(key);
                } catch (ConfigurationNotFoundException e) {
                } catch (ClassCastException e) { return getDefaultBoolean(key); }
            }
        }

        return getDefaultBoolean(key);
    }

    /**
     * A NumberFormatException likewise returns the default without asking later sources.
     */
    public long getLong(String key) {
        if (sources != null) {
            for (int i = 0; i < sources.size(); i++) {
                try {
                    return sources.get(i).getLong(key);
                } catch (ConfigurationNotFoundException e) {
                } catch (NumberFormatException e) {
                    return getDefaultLong(key);
                }
            }
        }

        return getDefaultLong(key);
    }

    public void syncAll() {
        if (sources != null)
            for (int i = 0; i < sources.size(); i++)
                sources.get(i).syncConfig();
    }

    /**
     * True as soon as any one source reports completion, or when sources is null; a non-null empty
     * list gives false.
     */
    public boolean isSyncCompleted() {
        boolean bSync = false;
        if (sources != null) {
            for (int i = 0; i < sources.size(); i++) {
                if (sources.get(i).isSynchCompleted()) {
                    bSync = true;
                    break;
                }
            }
        } else
            bSync = true;

        return bSync;
    }
}
