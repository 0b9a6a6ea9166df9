/*
 * Compares package signatures read from PackageManager through reflection. getPackageSignatures
 * fetches a package's signature objects and, below API 21, passes them through
 * removeAdjacentDuplicates. The public methods either test set containment against the app's own
 * signatures or hand bytes or keys derived from each signature to
 * SignatureMatcher.matchRangesWith. No reflection failure is caught; each propagates as a declared
 * checked exception.
 */
package com.zenrivio.android.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public final class SignatureVerifier {
    /**
     * True only if every signature of this app is also among the other package's signatures. The
     * other package may carry extra signatures, and an app with no signatures passes vacuously.
     */
    public static boolean verifyPackageSignature(final Context context, final String packageName)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final Object[] sigs =  getPackageSignatures(context, context.getPackageName());
        final Object[] verifies =  getPackageSignatures(context, packageName);
        return containsAllObjects(sigs, verifies);
    }


    public static boolean verifySignatureHash(final Context context, final String packageName, final byte[] hash, final Object key, final String algorithm) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        boolean exists = false;


        // Each signature object is turned into bytes by a no-argument reflective call. The first
        // signature whose bytes match hash under key and algorithm ends the loop with true, and an
        // empty signature list yields false.
        for (Object asignature : getPackageSignatures(context, packageName)) {
            byte[] signature= (byte[]) Reflection.invokeOnObjectWithArgs(
                    new ObfuscatedString(new char[]{}), null, asignature, new Object[0]);

            if (SignatureMatcher.matchRangesWith(signature, 0, signature.length, hash, 0, hash.length, key, algorithm)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    public static boolean verifyPackageSignatures(final Context context, final String packageName,
                                                  final byte[] expectedHash, final byte[] txtMessage,
                                                  final String algorithm)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object[] sigs =  getPackageSignatures(context, packageName);
        // The factory is created once, before the loop, and reused to parse every signature.
        Object factory = Reflection.invokeClassMethod(new ObfuscatedString(new char[]{}),
                new ObfuscatedString(new char[]{}), new Object[]{String.class}, null,
                new Object[]{new ObfuscatedString(new char[]{}).decode()});
        for(Object sig : sigs) {

            Object bytes = Reflection.invokeOnObjectWithArgs(
                    new ObfuscatedString(new char[]{}), null, sig, new Object[0]);

            Object parsed = Reflection.invokeOnObjectWithArgs(new ObfuscatedString(new char[]{}),
                    new Object[]{InputStream.class}, factory,
                    new Object[]{new ByteArrayInputStream((byte[])bytes)});

            // Here each signature supplies only a key; the ranges checked are always expectedHash
            // and txtMessage, so only the key changes from one pass to the next.
            Object key = Reflection.invokeOnObjectWithArgs(
                    new ObfuscatedString(new char[]{}), null, parsed, new Object[0]);

            if(SignatureMatcher.matchRangesWith(expectedHash, 0,
                    expectedHash.length, txtMessage, 0,
                    txtMessage.length, key, algorithm)) {
                // Returns on the first match; the method returns false when there are no
                // signatures or when none of them matches.
                return true;
            }
        }
        return false;
    }


    /**
     * True when every app signature is found in verifySigs after adjacent duplicates are dropped
     * from verifySigs.
     */
    public static boolean verifySignaturesAgainst(final Context context, final Object[] verifySigs)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final Object[] appSigs =  getPackageSignatures(context, context.getPackageName());
        Object[] sigs2 = removeAdjacentDuplicates(verifySigs);

        return containsAllObjects(appSigs, sigs2);
    }


    /**
     * Linear scan that calls element.equals, so element must not be null; null entries in set are
     * tolerated.
     */
    private static boolean containsObject(final Object[] set, final Object element) {
        boolean contains = false;
        for (Object each : set) {
            if (element.equals(each)) {
                contains = true;
                break;
            }
        }
        return contains;
    }


    // True when every entry of items is also found in set
    private static boolean containsAllObjects(final Object[] items, final Object[] set) {
        // Stops at the first item missing from set; an empty items array gives true.
        boolean containsAll = false;
        for (Object each : items) {
            if (!containsObject(set, each)) {
                return containsAll;
            }
        }
        containsAll = true;
        return containsAll;
    }


    private static Object[] removeAdjacentDuplicates(final Object[] objs)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object[] dest = objs;

        // Drop entries whose derived value equals the one of the entry just before
        if (1 != dest.length) {
            // A one-element array is returned unchanged and no factory is created. An empty array
            // still takes this path and comes back as a new empty array.
            ArrayList entries = new ArrayList(dest.length);
            Object previous = null;

            Object factory = Reflection.invokeClassMethod(new ObfuscatedString(new char[]{}),
                    new ObfuscatedString(new char[]{}), new Object[]{String.class}, null,
                    new Object[]{new ObfuscatedString(new char[]{}).decode()});

            for (Object sig : objs) {
                Object bytes = Reflection.invokeOnObjectWithArgs(
                        new ObfuscatedString(new char[]{}), null, sig, new Object[0]);

                Object parsed = Reflection.invokeOnObjectWithArgs(new ObfuscatedString(new char[]{}),
                        new Object[]{InputStream.class}, factory,
                        new Object[]{new ByteArrayInputStream((byte[])bytes)});

                // The value derived from each signature is its bytes parsed through factory,
                // followed by a no-argument reflective call on the parsed object.
                bytes = Reflection.invokeOnObjectWithArgs(
                        new ObfuscatedString(new char[]{}), null, parsed, new Object[0]);

                // Keep the entry only if it differs from the previous one
                if (!bytes.equals(previous)) {
                    // Only the immediately preceding value is compared. For derived values A, A,
                    // B, A, the first, third and fourth entries are kept. The first entry is
                    // always kept because previous starts as null.
                    entries.add(sig);
                }

                // previous is set from this entry's parsed object after the check, so the next
                // entry is compared against a value derived from this one.
                previous =Reflection.invokeOnObjectWithArgs(
                        new ObfuscatedString(new char[]{}), null, parsed, new Object[0]);
            }

            // Convert back to an array
            dest = entries.toArray();
        }

        return dest;
    }


    /**
     * PackageManager is called reflectively with the package name and GET_SIGNATURES, and a second
     * reflective call on the returned object gives the signature array.
     */
    private static Object[] getPackageSignatures(final Context context, final String packageName)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        PackageManager pm = context.getPackageManager();

        Object o_pkg = Reflection.invokeOnObjectWithArgs(
                new ObfuscatedString(new char[]{}),
                new Object[]{String.class, int.class}, pm,
                new Object[]{packageName, PackageManager.GET_SIGNATURES});

        Object[] all = (Object[]) Reflection.invokeOnObject(
                new ObfuscatedString(new char[]{}), o_pkg);

        Object[] result;
        // Below API 21 adjacent duplicates are removed
        if (android.os.Build.VERSION.SDK_INT < 21) {
            // This branch also builds a factory and parses each signature, so the reflection
            // failures it can raise occur only on devices below API 21.
            Object[] remove = removeAdjacentDuplicates(all);
            result = remove;
        } else {
            result = all;
        }
        return result;
    }
}
