/*
 * Encrypts and decrypts event payloads with a key from EncryptedKeyHolder, in two pairs. encrypt
 * and decryptBase64 run AES/CBC/PKCS5Padding locally and Base64-encode the cipher bytes.
 * encryptString and decrypt hand the work to AESEncryption and carry its string result as UTF-8
 * bytes. Data must be decrypted by the partner of the method that encrypted it. Every public
 * method catches exceptions and returns null on failure, so callers must check for null.
 */
package com.zenrivio.datamonetization.util;

import android.util.Base64;

import com.elmetor.analytics.framework.exception.InitializationException;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.datamonetization.keys.EncryptedKeyHolder;
import com.zenrivio.encryption.AESEncryption;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EventEncryptor {

    /**
     * Builds a new holder on every call, so each encrypt or decrypt fetches the key again.
     */
    public static String getKey() throws InitializationException {
        return new EncryptedKeyHolder().getDecodedKey();
    }

    public static String encrypt(byte[] rawText) {

        String cipherText = null;

        try {
            byte[] result = aesEncrypt(rawText, toKeyBytes(getKey()), toKeyBytes(getKey()));
            // NO_WRAP produces one line of Base64 with no line breaks.
            cipherText = Base64.encodeToString(result, Base64.NO_WRAP);

        } catch (Exception e) {
        }

        return cipherText;
    }

    public static byte[] encryptString(String data) {

        byte[] encryptedBytes = null;

        try {
            // The returned bytes are the UTF-8 form of AESEncryption's string output. decrypt
            // turns them back into a string before calling AESEncryption.decrypt.
            encryptedBytes = AESEncryption.encrypt(data, getKey()).getBytes("UTF-8");
        } catch (Exception e) {
        }

        return encryptedBytes;
    }


    private static byte[] aesEncrypt(byte[] plainData, byte[] keyData, byte[] iVData) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // PKCS5 padding rounds the output up to whole 16-byte blocks. Example: 20 bytes of input
        // give 32 bytes of cipher text.
        Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec secretKey = new SecretKeySpec(keyData, "AES");
        IvParameterSpec iVParameterSpec = new IvParameterSpec(iVData);
        aesCipher.init(Cipher.ENCRYPT_MODE, secretKey, iVParameterSpec);
        byte[] encryptedData = aesCipher.doFinal(plainData);

        return encryptedData;
    }

    public static String decrypt(byte[] messageToDecrypt) {

        String decryptedText = null;

        try {
            decryptedText = AESEncryption.decrypt(new String(messageToDecrypt, "UTF-8"), getKey());
        } catch (Exception e) {
            Log2.debug("DataMonetizationEventSender", " decrypted" + decryptedText);
        }

        return decryptedText;
    }

    public static byte[] decryptBase64(String encrypted) {

        byte[] decodedBytes = null;

        try {
            // DEFAULT decoding also accepts the single-line NO_WRAP output that encrypt produces.
            byte[] test = Base64.decode(encrypted, Base64.DEFAULT);
            decodedBytes = aesDecrypt(test, toKeyBytes(getKey()), toKeyBytes(getKey()));
        } catch (Exception e) {
        }
        return decodedBytes;
    }

    private static byte[] aesDecrypt(byte[] encryptedData, byte[] keyData, byte[] iVData) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec secretKey = new SecretKeySpec(keyData, "AES");
        IvParameterSpec iVParameterSpec = new IvParameterSpec(iVData);
        aesCipher.init(Cipher.DECRYPT_MODE, secretKey, iVParameterSpec);

        byte[] byte_cipherText = aesCipher.doFinal(encryptedData);

        return byte_cipherText;
    }


    // Pads or truncates the UTF-8 key to 16 bytes; used as both AES key and IV.
    private static byte[] toKeyBytes(String key) throws UnsupportedEncodingException {
        // Example: a 10-byte key fills the first 10 bytes and leaves the last 6 as zero, while a
        // 24-byte key loses its last 8 bytes.
        byte[] ivBytes = new byte[16];
        byte[] keyData = key.getBytes("UTF-8");
        int len = Math.min(keyData.length, ivBytes.length);
        System.arraycopy(keyData, 0, ivBytes, 0, len);

        return ivBytes;
    }

}
