/*
 * Rebuilds a byte array from three stored parts, then makes a chain of Reflection calls: it
 * constructs an object from the bytes, calls a method with a single String argument and a null
 * instance to get a target, and invokes a method on that target with the constructed object.
 */
package com.zenrivio.android.security;

import java.lang.reflect.InvocationTargetException;

/**
 * Payload loader.
 */
public final class PayloadLoader {
    private static final byte[] partA = {
    };
    private static final byte[] partB = {
    };
    private static final byte[] partC = {
    };

    public static Object loadPayload()
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        byte[][] parts = {partA, partB, partC};
        byte[] bytes = new byte[parts[0].length + parts[1].length + parts[2].length];
        for (int i = 0; i < bytes.length; i++) {
            // Byte i comes from part i%3 at index i/3, so parts of length 2 give A0, B0, C0, A1,
            // B1, C1; this stays in range only when partA and partB each hold the same number of
            // bytes as the next part or one more.
            byte b = parts[i % 3][(int) i / 3];
            bytes[i] = b;
        }

        Object fromBytes = Reflection.invokeStaticMethod(new ObfuscatedString(new char[]{}), new Object[]{byte[].class}, new Object[]{bytes});
        Object target = Reflection.invokeClassMethod(new ObfuscatedString(new char[]{}),
                new ObfuscatedString(new char[]{}), new Object[]{String.class}, null,
                new Object[]{new ObfuscatedString(new char[]{}).decode()});
        Object result = Reflection.invokeOnObjectWithArgs(new ObfuscatedString(new char[]{}),
                new Object[]{}, target,
                new Object[]{fromBytes});
        return result;
    }
}
