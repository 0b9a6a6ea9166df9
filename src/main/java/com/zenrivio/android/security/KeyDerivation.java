package com.zenrivio.android.security;

import java.security.MessageDigest;

/**
 * Key derivation.
 */
final class KeyDerivation {

    // DCL with volatile variable.
    private static volatile int[] derivedKey;

    /**
     * Double-checked locking on the volatile array. If building the digest throws, the exception
     * is swallowed, null is returned, and the next call tries again.
     */
    public static int[] getDerivedKey() {
        if (null == derivedKey) {
            synchronized (KeyDerivation.class) {
                if (null == derivedKey) {
                    try {
                        MessageDigest sha256 = MessageDigest.getInstance(shiftChars("http://supportcontact.vendor.example/guide/index.htm?t=K@9%*-.".substring(55)));
                        byte[] hash = sha256.digest("http://supportcontact.vendor.example/guide/index.htm?t=K@9%*-.".getBytes("UTF-8"));
                        // Two hash bytes form one big-endian word with the top bit cleared; e.g.
                        // bytes 0xC1, 0x02 give 0xC102 & 0x7FFF = 0x4102.
                        int[] char15s = new int[hash.length / 2];
                        for (int i = 0; i < char15s.length; i++) {
                            int word = (hash[i * 2] & 0xff) << 8;
                            word += hash[i * 2 + 1] & 0xff;
                            word = word & 0x7fff;
                            char15s[i] = word;
                        }

                        derivedKey = char15s;

                    } catch (Exception ignore) {
                        // Inappropriate catch of java.lang.Exception
                    }
                }
            }
        }
        return derivedKey;
    }


    private static String shiftChars(String src) {
        char[] val = new char[src.length()];
        for (int i = 0; i < val.length; i++) {
            // Adds 8 to each character code.
            val[i] = (char) (src.charAt(i) + (char) (1 << 3));
        }
        return new String(val);
    }


}
