package com.zenrivio.encryption;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC text encryption with a key derived (SHA-256) from a key text. The result is Base64 of
 * a random IV followed by the cipher text.
 */
public final class AESEncryption {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private AESEncryption() {
    }

    private static SecretKeySpec keyOf(String key) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }

    public static String encrypt(String plain, String key) throws GeneralSecurityException {
        return encrypt(plain, keyOf(key));
    }

    private static String encrypt(String plain, SecretKeySpec key) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String encrypted, String key) throws GeneralSecurityException {
        byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
        if (in.length <= 16) {
            throw new GeneralSecurityException("Too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, keyOf(key), new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }

    /** As {@link #encrypt(String, String)}, with a key of keyLength bits derived from the key text and salt. */
    public static String encrypt(String plain, String key, String salt, int keyLength) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + key).getBytes(StandardCharsets.UTF_8));
        byte[] raw = new byte[keyLength / 8];
        System.arraycopy(digest, 0, raw, 0, raw.length);
        return encrypt(plain, new SecretKeySpec(raw, "AES"));
    }
}
