/*
 * Static settings read by PackageVerifier: verification mode, key name and three key fragments.
 */
package com.zenrivio.android.security;

final class KeyHolder {
    public static int mode = 0;
    public static ObfuscatedString keyName;
    public static byte[] keyPart1;
    public static byte[] keyPart2;
    public static byte[] keyPart3;

}
