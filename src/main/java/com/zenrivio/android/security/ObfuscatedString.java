package com.zenrivio.android.security;

/**
 * Obfuscated strings.
 * <p>
 * This is a very basic level of obfuscation: the characters are stored XOR-encoded with a
 * derived key and revealed again in {@link #decode()}.
 */
public final class ObfuscatedString {
    private final char[] chars;

    public ObfuscatedString(char[] chars) {
        this.chars = chars;
    }

    private static char[] xorDecode(char[] chars) {
        int[] key = KeyDerivation.getDerivedKey();
        char[] obfuscated = new char[chars.length];
        for (int i = 0; i < chars.length; i++) {
            obfuscated[i] = (char) (chars[i] ^ key[i % key.length]);
        }
        return obfuscated;
    }

    public String decode() {
        return new String(xorDecode(chars));
    }
}
