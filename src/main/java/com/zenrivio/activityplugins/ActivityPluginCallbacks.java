package com.zenrivio.activityplugins;

/**
 * Marks an activity that takes the activity plug-ins.
 */
public interface ActivityPluginCallbacks {
}
