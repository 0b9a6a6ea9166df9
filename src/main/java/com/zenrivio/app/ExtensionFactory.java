package com.zenrivio.app;

import android.app.Activity;
import android.content.Context;

/**
 * Creates an activity's extension: the callbacks of the plug-in factories registered for
 * activities that take plug-ins (ActivityPluginCallbacks), or none.
 */
public class ExtensionFactory {

    private static ActivityCallbacksFactory pluginFactory = null;

    private final Context context;

    public ExtensionFactory(Context context) {
        this.context = context;
    }

    /**
     * Registers the factory whose callbacks extend the activities that take plug-ins.
     */
    public static synchronized void setPluginFactory(ActivityCallbacksFactory factory) {
        pluginFactory = factory;
    }

    public ActivityLifecycleCallbacks create(Activity activity) {
        ActivityCallbacksFactory factory;
        synchronized (ExtensionFactory.class) {
            factory = pluginFactory;
        }
        if (factory == null || !(activity instanceof com.zenrivio.activityplugins.ActivityPluginCallbacks)) {
            return null;
        }
        return factory.createCallbacks(activity);
    }
}
