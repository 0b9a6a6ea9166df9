/*
 * Base setter that passes a field's value, after convert, to a one-argument event method through
 * reflection. Here convert returns the string unchanged.
 */
package com.zenrivio.report.analytics;

import com.elmetor.analytics.framework.BaseEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

abstract class MethodTrackerSetter implements TrackerSetter {
    protected final Method method;

    public MethodTrackerSetter(Method method) {
        this.method = method;
    }

    protected Object convert(String value) {
        return value;
    }

    @Override
    public void setValue(BaseEvent tracker, String key, String value) throws IllegalAccessException, InvocationTargetException {
        // The key is not used because the method was already chosen by name. Reflection errors are
        // thrown on to the caller.
        method.invoke(tracker, new Object[]{convert(value)});
    }
}
