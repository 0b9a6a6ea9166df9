package com.zenrivio.android.security;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Obfuscated reflection.
 */
public final class Reflection {

    public static Object loadClass(ObfuscatedString clazz)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Returns the Class object typed as Object.
        return getClassByName(clazz);
    }

    public static Object invokeClassMethod(ObfuscatedString clazz, ObfuscatedString method, Object[] parameterTypes, Object instance, Object... args)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object clazzInstance = getClassByName(clazz);
        return invokeOnClassWithArgs(clazzInstance, method, parameterTypes, instance, args);
    }

    public static Object invokeOnObject(ObfuscatedString method, Object instance)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The method is looked up on the runtime class of instance, by name only and without
        // parameter types.
        return invokeOnClass(instance.getClass(), method, instance);
    }

    public static Object invokeOnObjectWithArgs(ObfuscatedString method, Object[] parameterTypes, Object instance, Object... args)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Like invokeOnObject, but it matches parameterTypes and passes args.
        return invokeOnClassWithArgs(instance.getClass(), method, parameterTypes, instance, args);
    }

    public static Object invokeStaticMethod(ObfuscatedString clazz, Object[] parameterTypes, Object... args)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Loads the class and returns a new instance built through the constructor that matches
        // parameterTypes, rather than calling a static method.
        Object clazzInstance = getClassByName(clazz);
        return invokeConstructor(clazzInstance, parameterTypes, args);
    }

    private static Object getMethodByName(Object clazzInstance, ObfuscatedString method)
            throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        // Finds a one-String method on a class loaded by decoded name, then calls it on
        // clazzInstance with the decoded method name, so this overload selects a method by name
        // alone.
        Object getMethodMethod = getMethodByName(getClassByName(new ObfuscatedString(new char[]{})), new ObfuscatedString(new char[]{}), String.class);
        Object methodInstance = invokeMethod(getMethodMethod, clazzInstance, method.decode());
        return methodInstance;
    }

    public static Object invokeOnClass(Object clazz, ObfuscatedString method, Object instance)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object methodInstance = getMethodByName(clazz, method);
        return invokeMethod(methodInstance, instance);
    }

    private static Object getMethodByName(Object c, ObfuscatedString name, Object... parameterTypes)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Looks up a method of Class that takes a String and a Class[], then calls it on c with
        // the decoded name and the converted parameter types.
        return Class.class.getMethod(new ObfuscatedString(new char[]{}).decode(), String.class, Class[].class)
                .invoke(c, name.decode(), toClassArray(parameterTypes));
    }

    public static Object invokeOnClassWithArgs(Object clazz, ObfuscatedString method, Object[] parameterTypes, Object instance, Object... args)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object methodInstance = getMethodByName(clazz, method, parameterTypes);
        return invokeMethod(methodInstance, instance, args);
    }

    public static Object invokeConstructor(Object c, Object[] parameterTypes, Object... args)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object constructor = getConstructor(c, parameterTypes);
        return invokeConstructor(constructor, args);
    }

    private static Object getConstructor(Object clazz, Object[] parameterTypes)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object getConstructorMethod = getMethodByName(getClassByName(new ObfuscatedString(new char[]{})), new ObfuscatedString(new char[]{}), Class[].class);
        Object constructor = invokeMethod(getConstructorMethod, clazz, new Object[]{
                toClassArray(parameterTypes)
        });
        return constructor;
    }

    private static Class[] toClassArray(Object[] objects) {
        // null stays null; otherwise the elements are copied into a Class[], and an element that
        // is not a Class throws ArrayStoreException.
        return objects == null ? null : Arrays.copyOf(objects, objects.length, Class[].class);
    }

    private static Object getClassByName(ObfuscatedString clazz) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object getClassMethod = getMethodByName(Class.class, new ObfuscatedString(new char[]{}), String.class, boolean.class, ClassLoader.class);
        // The lookup method is called statically with the decoded class name, true, and the class
        // loader of this class.
        Object clazzInstance = invokeMethod(getClassMethod, null, clazz.decode(), true, Reflection.class.getClassLoader());
        return clazzInstance;
    }

    private static Object invokeConstructor(Object constructor, Object... args)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object toInstanceMethod = getMethodByName(constructor.getClass(), new ObfuscatedString(new char[]{}), Object[].class);
        // args is wrapped in an Object[] so that the whole argument array reaches the worker
        // method as its single varargs parameter.
        Object instance = invokeMethod(toInstanceMethod, constructor, new Object[]{args});
        return instance;
    }

    private static Object invokeMethod(Object method, Object instance)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Finds a one-Object method on the Method's runtime class and calls it on that Method with
        // instance, going through the three-argument overload below.
        Object invokeMethod = getMethodByName(method.getClass(), new ObfuscatedString(new char[]{}), Object.class);
        return invokeMethod(invokeMethod, method, instance);
    }

    private static Object invokeMethod(Object method, Object instance, Object... args)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The two-parameter lookup is cast to Method and invoked directly, which ends the chain of
        // reflective lookups.
        Method m = (Method) getMethodByName(method.getClass(), new ObfuscatedString(new char[]{}), Object.class, Object[].class);
        return m.invoke(method, instance, args);
    }
}
