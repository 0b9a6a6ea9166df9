package com.elmetor.analytics.framework.reflection;

import android.content.Context;

import com.elmetor.analytics.framework.configuration.Configuration;

import java.lang.reflect.InvocationTargetException;

public class Instantiator {

    public static <T> T createInstance(final String className, final Context context, final Configuration configuration)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException {
        // The class must have a public constructor taking exactly (Context, Configuration); its
        // exceptions arrive wrapped in InvocationTargetException.
        final Class<?> targetClass = Class.forName(className);
        //noinspection unchecked
        return (T) targetClass.getConstructor(Context.class, Configuration.class).newInstance(context, configuration);
    }
}
