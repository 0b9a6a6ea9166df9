/*
 * Creates objects of a class through non-public serialization helpers of ObjectInputStream or
 * ObjectStreamClass, and copies instance field values between two objects. The static block looks
 * up each helper group once by reflection and makes it accessible. Each group fails on its own and
 * then leaves its fields null, and newInstance uses the first group that was found.
 */
package com.zenrivio.utils;

import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class ReflectionFactory {

    private static Method newInstanceMethod = null;
    private static Method newInstanceIntMethod = null;
    private static Method constructorIdMethod = null;
    private static Method newInstanceLongMethod = null;
    private static Method constructorIdLongMethod = null;

    static {
        try {
            // First choice is a two-Class newInstance on ObjectInputStream; if it is absent, this
            // field stays null and the id-based variants below are tried.
            newInstanceMethod = ObjectInputStream.class.getDeclaredMethod("newInstance", Class.class, Class.class);
            newInstanceMethod.setAccessible(true);
        } catch (Exception e) {
            // nothing to do
        }

        try {
            newInstanceIntMethod = ObjectStreamClass.class.getDeclaredMethod("newInstance", Class.class, int.class);
            newInstanceIntMethod.setAccessible(true);
            // The int and long groups look up the same getConstructorId name, so whichever
            // newInstance signature exists decides which group gets filled.
            constructorIdMethod = ObjectStreamClass.class.getDeclaredMethod("getConstructorId", Class.class);
            constructorIdMethod.setAccessible(true);
        } catch (Exception e) {
            // nothing to do
        }
        
        try {
            newInstanceLongMethod = ObjectStreamClass.class.getDeclaredMethod("newInstance", Class.class, long.class);
            newInstanceLongMethod.setAccessible(true);
            constructorIdLongMethod = ObjectStreamClass.class.getDeclaredMethod("getConstructorId", Class.class);
            constructorIdLongMethod.setAccessible(true);
        } catch (Exception e) {
            // nothing to do
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T newInstance(Class<T> clazz, Class<? super T> constructorClazz)
            throws IllegalAccessException, InvocationTargetException {

        Object instance = null;
        if (newInstanceMethod != null) {
            instance = newInstanceMethod.invoke(null, clazz, constructorClazz);
        } else if (constructorIdMethod != null) {
            // On the id paths the id is obtained for Object.class and passed with clazz to the
            // matching newInstance, and constructorClazz is not used; the int path is preferred
            // when both exist.
            int constructorId = (Integer) constructorIdMethod.invoke(null, Object.class);
            instance = newInstanceIntMethod.invoke(null, clazz, constructorId);
        } else {
        	long constructorId = (Long) constructorIdLongMethod.invoke(null, Object.class);
        	instance = newInstanceLongMethod.invoke(null, clazz, constructorId);
        }

        return (T) instance;
    }

    public static <T> void copyFields(T to, T from, Class<T> clazz) {
        // getDeclaredFields covers clazz alone, so fields declared in superclasses are copied only
        // if the method is called again with each superclass.
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            // Static fields are skipped so only per-object state is copied.
            if ((field.getModifiers() & Modifier.STATIC) != 0) {
                // ignore
                continue;
            }
            try {
                field.setAccessible(true);
                // A failure on one field is logged and skipped, and the loop goes on with the
                // remaining fields.
                field.set(to, field.get(from));
            } catch (Exception e) {
                if (Log2.isLoggable("ReflectionFactory", Log.WARN)) {
                    Log2.warn("ReflectionFactory", "copy(" + to + ", " + from + ", " + clazz + ")",
                            e);
                }
            }
        }
    }
}
