package com.elmetor.analytics.framework.reflection;

import android.content.Context;

import com.elmetor.analytics.framework.configuration.Configuration2;

import java.lang.reflect.InvocationTargetException;

public class Instantiator {

    public static <T> T createInstance(final String className, final Context context, final Configuration2 configuration)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException {
        // The class must have a public constructor taking exactly (Context, Configuration2); its
        // exceptions arrive wrapped in InvocationTargetException.
        final Class<?> targetClass = Class.forName(className);
        //noinspection unchecked
        return (T) targetClass.getConstructor(Context.class, Configuration2.class).newInstance(context, configuration);
    }
}
