/*
 * Static helpers that call a method by name through reflection. They differ only in how the method
 * is found: a public lookup on a given class, on an object's runtime class or on a class loaded by
 * name, or a declared lookup that also reaches non-public methods. Exceptions thrown by the target
 * come back wrapped in InvocationTargetException.
 */
package com.zenrivio.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class MethodInvoker {

    public static final Object invokePublic(Class<?> clazz, String name, Class<?> parameterTypes[], Object object,
            Object... args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // getMethod sees only public methods, including inherited ones, so a private or protected
        // target fails with NoSuchMethodException.
        Method method = clazz.getMethod(name, parameterTypes);
        return method.invoke(object, args);
    }

    public static final Object invokeStatic(Class<?> clazz, String name, Class<?> parameterTypes[], Object... args)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Routed through invokeDeclared with a null receiver, so the static method must be
        // declared on clazz itself; one inherited from a superclass is not found.
        return invokeDeclared(clazz, name, parameterTypes, null, args);
    }

    public static final Object invokeVirtual(Object object, String name, Class<?> parameterTypes[], Object... args)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return invokePublic(object.getClass(), name, parameterTypes, object, args);
    }

    public static final Object invokeStaticByName(String name, String methodName, Class<?> parameterTypes[],
            Object... args)
            throws  ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return invokePublic(Class.forName(name), methodName, parameterTypes, null, args);
    }

    public static final Object invokeDeclared(Class<?> clazz, String name, Class<?> parameterTypes[], Object object,
            Object... args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method method;
        // getDeclaredMethod searches clazz alone, not its superclasses, and setAccessible then
        // allows non-public methods to be called.
        method = clazz.getDeclaredMethod(name, parameterTypes);
        method.setAccessible(true);
        return method.invoke(object, args);
    }
}
