/*
 * Wraps Java reflection to read fields, call methods and construct objects. Field reads search the
 * class and then each superclass for a declared field and force access, so private and inherited
 * fields are reachable. Method calls use getMethod, which finds only public methods, inherited
 * ones included. The Object-taking overloads take the class from the target's runtime type.
 */
package com.zenrivio.android.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectionUtils {

    public static Object getFieldValue(Class<?> clazz, String fieldName, Object target) throws IllegalAccessException {
        Field field = findField(clazz, fieldName);
        return field.get(target);
    }

    public static Object invokeMethod(Class<?> clazz, String methodName, Class<?>[] parameterTypes, Object receiver, Object... args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // getMethod finds public methods only, so a private or package-private method fails with
        // NoSuchMethodException.
        Method method = clazz.getMethod(methodName, parameterTypes);
        return method.invoke(receiver, args);
    }

    public static Object invokeStaticMethod(String className, String methodName, Class<?>[] parameterTypes, Object... args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Class.forName loads and initializes the class. The receiver is then null because the
        // method is static.
        Class<?> clazz = Class.forName(className);

        return invokeMethod(clazz, methodName, parameterTypes, null, args);
    }

    public static <T> T newInstance(Class<T> clazz, Class<?>[] parameterTypes, Object... args) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // getDeclaredConstructor also finds non-public constructors, and setAccessible lets even a
        // private one be called.
        Constructor<T> constructor = clazz.getDeclaredConstructor(parameterTypes);
        constructor.setAccessible(true);

        return constructor.newInstance(args);
    }

    public static Object getFieldValue(Object target, String fieldName) throws IllegalAccessException {
        // Uses the runtime class, so a subclass's field of the same name is found before the
        // superclass's.
        return getFieldValue(target.getClass(), fieldName, target);
    }

    public static Object invokeMethod(Object receiver, String methodName, Class<?>[] parameterTypes, Object... args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return invokeMethod(receiver.getClass(), methodName, parameterTypes, receiver, args);
    }

    /**
     * Walks from clazz upward until getSuperclass returns null. If no class declares the field,
     * the first NoSuchFieldException (from the starting class) is rethrown, even though the method
     * declares no checked exception.
     */
    private static Field findField(Class<?> clazz, String fieldName) {
        NoSuchFieldException ex = null;
        Class<?> cursor = clazz;
        while (cursor != null) {
            try {
                Field field = cursor.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                if (ex == null) {
                    ex = e;
                }
                cursor = cursor.getSuperclass();
            }
        }
        throw sneakyThrow(ex);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the compiler accepts throwing a checked exception here. The
        // RuntimeException return type lets callers write "throw sneakyThrow(ex)" and satisfy flow
        // analysis.
        throw (T) thrown;
    }
}
