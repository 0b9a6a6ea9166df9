package com.zenrivio.report.analytics;

import java.lang.reflect.Method;

/**
 * Picks how a report field is written through an event method: a method without arguments is
 * called for "true", one with a String, boolean or int argument gets the converted value. Other
 * methods get no setter.
 */
final class TrackerSetterFactory {

    private TrackerSetterFactory() {}

    static TrackerSetter create(Method method) {
        Class<?>[] types = method.getParameterTypes();
        if (types.length == 0) {
            return new BooleanTrackerSetter(method);
        }
        if (types.length != 1) {
            return null;
        }
        if (types[0] == String.class) {
            return new MethodTrackerSetter(method) {};
        }
        if (types[0] == boolean.class) {
            return new MethodTrackerSetter(method) {
                @Override
                protected Object convert(String value) {
                    return Boolean.valueOf(value);
                }
            };
        }
        if (types[0] == int.class) {
            return new MethodTrackerSetter(method) {
                @Override
                protected Object convert(String value) {
                    return Integer.valueOf(value);
                }
            };
        }
        return null;
    }
}
