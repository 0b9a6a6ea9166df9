/*
 * Provides a SHA-1 hex digest and AES-CBC encryption of a string with the ciphertext returned as
 * Base64. aesEncryptBase64 derives a 16-byte key with toKeyBytes, passes it to aesEncrypt, then
 * encodes the result without line breaks. All methods are static and keep no state.
 */
package com.zenrivio.android.wifi.report.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    /**
     * Hashes the string's bytes in the platform default charset and returns 40 lowercase hex
     * characters, two per digest byte.
     */
    public static String sha1Hex(String input) throws NoSuchAlgorithmException {
        MessageDigest mDigest = MessageDigest.getInstance("SHA1");
        byte[] result = mDigest.digest(input.getBytes());
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < result.length; i++) {
            // Adding 0x100 forces three hex digits before the first is dropped. For example, byte
            // 0x0a gives 10 + 256 = 266, which is "10a" and becomes "0a", keeping the leading
            // zero.
            sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }

    /**
     * PKCS5 padding always adds at least one byte, so a 5-byte input encrypts to one 16-byte block
     * and 24 Base64 characters. An empty input also yields one block.
     */
    public static String aesEncryptBase64(String input, String key)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] inputBytes = input.getBytes("UTF-8");
        byte[] keyBytes = toKeyBytes(key);
        // The key bytes also serve as the IV
        byte[] ret = aesEncrypt(inputBytes, keyBytes, keyBytes);
        return Base64.encodeToString(ret, Base64.NO_WRAP);
    }

    private static byte[] aesEncrypt(byte[] plainBytes, byte[] keyBytes, byte[] ivBytes)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The 16-byte key from toKeyBytes selects AES-128, and CBC needs an IV of the same 16-byte
        // block size.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec newKey = new SecretKeySpec(keyBytes, "AES");
        IvParameterSpec iv = new IvParameterSpec(ivBytes);
        cipher.init(Cipher.ENCRYPT_MODE, newKey, iv);
        return cipher.doFinal(plainBytes);
    }

    // Truncates or zero-pads the UTF-8 bytes to 16 bytes
    private static byte[] toKeyBytes(String input) throws UnsupportedEncodingException {
        // For example, "abc" gives bytes 61 62 63 followed by 13 zeros, and a 20-character ASCII
        // key keeps only its first 16 bytes. A multibyte UTF-8 character may be cut at the
        // boundary.
        byte[] ret = new byte[16];

        byte[] bytes = input.getBytes("UTF-8");
        System.arraycopy(bytes, 0, ret, 0, Math.min(bytes.length, ret.length));

        return ret;
    }
}
