package com.zenrivio.mcs.engine;

import java.nio.ByteOrder;

/**
 * BlockCipher implements a TEA-style block cipher.
 */
final class BlockCipher {

    private static final int ONEWORD = 0;
    private static final int TWOWORD = 1;

    /**
     * Read a word from the input byte array starting at the given
     * byte offset.
     * 
     * @param ba the input byte array
     * @param n the offset of the first byte to read
     * @return the word
     */
    private static long readWord(byte[] ba, int n) {
        long ret;
        if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
            ret = (0xffL & ba[n]) | (ba[n + 1] << 8) | (ba[n + 2] << 16)
                    | (ba[n + 3] << 24);
        } else {
            ret = (ba[n] << 24) | (ba[n + 1] << 16) | (ba[n + 2] << 8)
                    | ba[n + 3];
        }
        return ret;
    }

    /**
     * Encrypts the specified byte array. This method replaces the original
     * byte array data with the encrypted byte array. Only whole 8 byte
     * blocks are encrypted.
     * 
     * @param data the clear text byte array to be encrypted
     * @param key the key with which to encrypt the data
     * @return the byte array <code>data</code> with the encrypted data in place,
     *         or null if data or key is null
     */
    public static byte[] encrypt(byte[] data, byte[] key) {

        byte[] ret = null;

        if (data == null || key == null) {
            return ret;
        }
        long[] v = new long[2];
        long[] w = new long[2];

        int keyLen = key.length / 4;
        long[] k = new long[keyLen];
        // read the byte array one 4 byte word at a time to create a Long
        for (int i = 0; i < k.length; ++i) {
            k[i] = readWord(key, i * 4);
        }

        // encrypt the data in 8 byte increments
        for (int i = 0; i < (data.length / 8); ++i) {

            v[ONEWORD] = readWord(data, i * 8);
            v[TWOWORD] = readWord(data, (i * 8) + 4);
            encipherBlock(v, w, k);

            // store the 8 encrypted bytes in the data
            // array, and move on to the next 8 byte chunk
            System.arraycopy(wordToBytes(w[ONEWORD]), 0, data, i * 8, 4);
            System.arraycopy(wordToBytes(w[TWOWORD]), 0, data, (i * 8) + 4, 4);
        }

        ret = data;
        return ret;
    }

    /**
     * Encrypts the specified string and formats each byte of the result.
     * 
     * @param plaintext the clear text string to be encrypted
     * @param key the key with which to encrypt the string
     * @return the formatted encrypted bytes
     */
    public static String encryptToHex(String plaintext, byte[] key) {
        byte[] crypted = encrypt(plaintext.getBytes(), key);

        StringBuffer sbHash = new StringBuffer();
        for (int i = 0; i < crypted.length; i++) {
            sbHash.append(String.format("", crypted[i]));
        }
        return sbHash.toString();
    }
    /**
     * Enciphers the two words in v with the key words in k and stores the
     * result in w.
     */
    private static void encipherBlock(long[] v, long[] w, long[] k) {
        long y, z, sum;
        long delta = 537266469L;
        long n = 18;

        y = v[0];
        z = v[1];

        sum = 0;
        long temp;
        while (n-- > 0) {
            sum = (sum + delta);
            temp = (z << 4) + (k[0] ^ z) + ((z << 5) ^ sum) + k[1];
            y = (y + temp);
            temp = (y << 4) + (k[2] ^ y) + ((y << 5) ^ sum) + k[3];
            z = (z + temp);
        }

        w[0] = y;
        w[1] = z;
        return;
    }

    /**
     * Convert a word to an array of four bytes.
     * 
     * @param word the word to convert to a byte array
     * @return the byte array representation of the word
     */
    private static byte[] wordToBytes(long word) {
        byte[] ret = new byte[4];
        if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
            ret[0] = (byte) (0x00FFL & word);
            ret[1] = (byte) ((0x00FFL & (word >> 8)));
            ret[2] = (byte) ((0x00FFL & (word >> 16)));
            ret[3] = (byte) ((0x00FFL & (word >> 24)));
        } else {
            ret[0] = (byte) ((0x00FFL & (word >> 24)));
            ret[1] = (byte) ((0x00FFL & (word >> 16)));
            ret[2] = (byte) ((0x00FFL & (word >> 8)));
            ret[3] = (byte) (0x00FFL & word);
        }
        return ret;
    }
}
