package com.zenrivio.plugin;

import com.zenrivio.fragment.FragmentActivityEx;

/**
 * An activity that may take plug-in extensions, as its subclass asks at construction.
 */
public class PluginActivity extends FragmentActivityEx {

    private final boolean pluginsEnabled;

    public PluginActivity(boolean pluginsEnabled) {
        this.pluginsEnabled = pluginsEnabled;
    }

    public boolean isPluginsEnabled() {
        return pluginsEnabled;
    }
}
