/*
 * Applies one report field, given as key and string value, to an analytics event. Reflection
 * failures are thrown to the caller.
 */
package com.zenrivio.report.analytics;

import com.elmetor.analytics.framework.BaseEvent;

import java.lang.reflect.InvocationTargetException;

interface TrackerSetter {
    void setValue(BaseEvent tracker, String key, String value) throws IllegalAccessException, InvocationTargetException;
}
