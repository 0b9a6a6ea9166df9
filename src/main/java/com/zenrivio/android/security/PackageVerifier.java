/*
 * Checks the installed package using stored key material, with the kind of check chosen by
 * KeyHolder.mode. Mode 1 passes SignatureVerifier an identity string made from the package name,
 * version name and version code; mode 2 passes it an object from PayloadLoader. Both modes use the
 * key reassembled from KeyHolder's three fragments and the decoded key name, and a false result
 * throws SecurityException.
 */
package com.zenrivio.android.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;

/**
 * Package signature verifier with obfuscated key bytes.
 */
public final class PackageVerifier {
    private static final int VERIFY_NONE = 0;
    private static final int VERIFY_SIGNATURE = 1;
    private static final int VERIFY_HASH = 2;

    /**
     * Verify APK signature
     *
     * @param context The Context to use
     */
    public static void verify(Context context)
            throws PackageManager.NameNotFoundException, UnsupportedEncodingException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // KeyHolder.mode starts at 0, so no check runs unless it is set; values other than 0, 1
        // and 2 also do nothing.
        switch (KeyHolder.mode) {
            case VERIFY_NONE:
                break;
            case VERIFY_SIGNATURE:
                if (!SignatureVerifier.verifyPackageSignatures(
                        context, context.getPackageName(),
                        buildPackageIdentity(context),
                        assembleKey(), KeyHolder.keyName.decode())) {
                    throw new SecurityException();
                }
                break;
            case VERIFY_HASH:
                if (!SignatureVerifier.verifySignatureHash(
                        context, context.getPackageName(),
                        assembleKey(), PayloadLoader.loadPayload(), KeyHolder.keyName.decode())) {
                    throw new SecurityException();
                }
                break;
            default:
                // Do nothing
                break;
        }
    }

    private static byte[] assembleKey() {
        // Concatenates part1, part2 and part3 in that order; e.g. lengths 4, 3 and 5 give 12
        // bytes, with part3 at offset 7, part2 at 4 and part1 at 0.
        byte[] ret = new byte[KeyHolder.keyPart1.length + KeyHolder.keyPart2.length + KeyHolder.keyPart3.length];
        int ofst = ret.length - KeyHolder.keyPart3.length;
        System.arraycopy(KeyHolder.keyPart3, 0, ret, ofst, KeyHolder.keyPart3.length);
        ofst -= KeyHolder.keyPart2.length;
        System.arraycopy(KeyHolder.keyPart2, 0, ret, ofst, KeyHolder.keyPart2.length);
        System.arraycopy(KeyHolder.keyPart1, 0, ret, 0, KeyHolder.keyPart1.length);
        return ret;
    }

    private static byte[] buildPackageIdentity(Context context)
            throws PackageManager.NameNotFoundException, UnsupportedEncodingException {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // E.g. package app.demo with versionName 1.2 and versionCode 12 gives "app.demo-1.2-12",
        // encoded as UTF-8.
        String payloadString =
                context.getPackageName() + "-" + packageInfo.versionName + "-" + packageInfo.versionCode;
        return payloadString.getBytes("UTF-8");
    }
}
