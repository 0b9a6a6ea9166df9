/*
 * Decrypts Base64-encoded AES/CBC/PKCS5-padded configuration values into UTF-8 strings. The
 * constructor creates the cipher, sizes the key and IV buffers, and derives the key string once
 * through KeyDecoder.combineAndDecode from three byte fragments. Each decryptValue call derives
 * the IV the same way from its own three fragments and passes both strings to decrypt, which
 * copies their UTF-8 bytes into the buffers and runs the cipher. The cipher and both buffers are
 * instance state reused on every call, so one instance should not serve concurrent calls.
 */
package com.zenrivio.admediation.crypto;

import android.util.Base64;

import com.elmetor.analytics.framework.exception.InitializationException;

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

public class ConfigDecryptor {

    /**
     * Created once in the constructor and re-initialised with key and IV on each decrypt call.
     */
    Cipher cipher;
    /**
     * Always 32 bytes, so SecretKeySpec gets the whole buffer and the cipher always runs AES-256,
     * whatever the key string's length.
     */
    byte[] keyBytes;
    byte[] ivBytes;

    /**
     * Fragments are joined in head, middle, tail order before decoding.
     */
    private byte[] keyHead = {};
    private byte[] keyMiddle = {};
    private byte[] keyTail = {};
    private byte[] ivHead = {};
    private byte[] ivMiddle = {};
    private byte[] ivTail = {};

    /**
     * Stays null when combineAndDecode returns null, and decryptValue then returns null without
     * decrypting.
     */
    private String decodedKey = null;

    public ConfigDecryptor() throws InitializationException {

        try {

            // Get a cipher object
            this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        } catch (NoSuchAlgorithmException nse) {

            throw new InitializationException("The Config supplied cannot be parsed.");

        } catch (NoSuchPaddingException nse) {

            throw new InitializationException("The Config supplied cannot be parsed.");
        }

        // initialize arrays
        this.keyBytes = new byte[16 * 2]; // 32 bytes for AES 256
        // CBC requires a 16-byte IV, one AES block.
        this.ivBytes = new byte[16];

        try {
            // The key is derived once here, while the IV is rebuilt on each decryptValue call.
            this.decodedKey = KeyDecoder.combineAndDecode(this.keyHead, this.keyMiddle, this.keyTail);
        } catch (UnsupportedEncodingException ex) {

            throw new InitializationException("The Key supplied cannot be parsed.");
        }

    }



    private String decrypt(String pEncryptedStr, String pKey, String pIv) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

        String myKey = pKey;

        // Source bytes longer than the buffer are cut to fit: a 40-byte key copies its first 32
        // bytes. A 20-byte key fills bytes 0 to 19 and leaves bytes 20 to 31 as they were.
        int keySrcLen = myKey.getBytes("UTF-8").length;
        int keyCopyLen = keySrcLen;
        if (keySrcLen > this.keyBytes.length) {
            keyCopyLen = this.keyBytes.length;
        }

        int ivSrcLen = pIv.getBytes("UTF-8").length;
        int ivCopyLen = ivSrcLen;
        if (ivSrcLen > this.ivBytes.length) {
            ivCopyLen = this.ivBytes.length;
        }

        System.arraycopy(myKey.getBytes("UTF-8"), 0, this.keyBytes, 0, keyCopyLen);
        System.arraycopy(pIv.getBytes("UTF-8"), 0, this.ivBytes, 0, ivCopyLen);

        SecretKeySpec keySpec = new SecretKeySpec(this.keyBytes, "AES");
        IvParameterSpec ivParams = new IvParameterSpec(this.ivBytes);

        // Re-initialising resets the cipher, so it can be reused across calls.
        this.cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParams);

        String s = "";

        // Only malformed Base64 is swallowed here. Padding and block-size failures from doFinal
        // propagate to decryptValue.
        try {

            byte[] b64Bytes = pEncryptedStr.getBytes("UTF-8");
            byte[] base64 = Base64.decode(b64Bytes, Base64.DEFAULT);
            byte[] plainTextBytes = this.cipher.doFinal(base64);

            s = new String(plainTextBytes, "UTF-8");

        } catch (IllegalArgumentException ex) {
            // invalid Base64 input yields an empty result
        }

        return s;
    }

    /**
     * Returns null for null input or an underivable key. The five checked failures all become
     * InitializationException with the same message, so callers cannot tell them apart.
     */
    public String decryptValue(String valueToDecrypt) throws InitializationException {

        String decodedValue = null;

        try {

            if (valueToDecrypt != null && this.decodedKey != null)
            {
                String actualIV = KeyDecoder.combineAndDecode(this.ivHead, this.ivMiddle, this.ivTail);
                decodedValue = decrypt(valueToDecrypt, this.decodedKey, actualIV);
            }

        } catch (UnsupportedEncodingException ex) {

            throw new InitializationException("The Config supplied cannot be parsed.");

        } catch (InvalidKeyException ex) {

            throw new InitializationException("The Config supplied cannot be parsed.");

        } catch (InvalidAlgorithmParameterException ex) {

            throw new InitializationException("The Config supplied cannot be parsed.");
        } catch (IllegalBlockSizeException ex) {

            throw new InitializationException("The Config supplied cannot be parsed.");
        } catch (BadPaddingException ex) {

            throw new InitializationException("The Config supplied cannot be parsed.");
        }


        return decodedValue;
    }

}
