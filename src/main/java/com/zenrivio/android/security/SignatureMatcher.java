/*
 * Runs a reflective check over two byte ranges. An engine object is built from a name string,
 * given a key object, and fed the first range, and the call on the second range returns the
 * Boolean outcome. matchRanges takes the key from PayloadLoader and a fixed name, while
 * matchRangesWith takes both from the caller. Reflection failures propagate as the declared
 * checked exceptions.
 */
package com.zenrivio.android.security;

import java.lang.reflect.InvocationTargetException;

public final class SignatureMatcher {
    public static boolean matchRanges(
            final byte[] arr1, final int arr1Offset, final int arr1Length,
            final byte[] mess, final int messOffset, final int messLength)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object keyObj = PayloadLoader.loadPayload();
        return matchRangesWith(arr1, arr1Offset, arr1Length, mess, messOffset, messLength,
                keyObj, new ObfuscatedString(new char[]{}).decode());
    }


    public static boolean matchRangesWith(final byte[] arr1, final int arr1Offset, final int arr1Length,
                                          final byte[] mess, final int messOffset, final int messLength,
                                          final Object keyObj, final String encryption)
                                          throws IllegalAccessException, NoSuchMethodException,
                                          InvocationTargetException {
        // The engine comes from a static call that takes one String, so the encryption argument
        // decides which engine is created.
        Object engine = Reflection.invokeClassMethod(new ObfuscatedString(new char[]{}),
                new ObfuscatedString(new char[]{}), new Object[]{String.class}, null,
                new Object[]{encryption});

        // The key is handed to the engine before either range, so the engine holds the key before
        // any data is fed to it.
        Reflection.invokeOnObjectWithArgs(new ObfuscatedString(new char[]{}),
                new Object[]{}, engine, new Object[]{keyObj});

        // Feed the first range
        Reflection.invokeOnObjectWithArgs(new ObfuscatedString(new char[]{}),
                new Object[]{byte[].class, int.class, int.class}, engine,
                new Object[]{arr1, arr1Offset, arr1Length});

        // Check against the second range
        Object result = Reflection.invokeOnObjectWithArgs(new ObfuscatedString(new char[]{}),
                new Object[]{byte[].class, int.class, int.class}, engine,
                new Object[]{mess, messOffset, messLength});

        // The last reflective call must yield a Boolean; any other type fails this cast with
        // ClassCastException, and null fails with NullPointerException.
        return ((Boolean)result).booleanValue();
    }
}
