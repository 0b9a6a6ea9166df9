/*
 * Setter for event methods that take no argument: the method is called only when the field text
 * parses as true.
 */
package com.zenrivio.report.analytics;

import com.elmetor.analytics.framework.BaseEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class BooleanTrackerSetter extends MethodTrackerSetter {
    public BooleanTrackerSetter(Method method) {
        super(method);
    }

    @Override
    public void setValue(BaseEvent tracker, String key, String value)
            throws IllegalAccessException, InvocationTargetException {
        // Boolean.valueOf accepts "true" in any letter case, and any other text, null included,
        // skips the call.
        if (Boolean.valueOf(value)) {
            method.invoke(tracker);
        }
    }

}
