/*
 * Two static hashing helpers: fileHash streams a file through MD5 and returns the digest as
 * lowercase hex, and hmacSha256Base64 signs a UTF-8 string with HMAC-SHA256 under a hex-given key
 * and returns URL-safe Base64.
 */
package com.zenrivio.activation.mus.support;

import android.util.Base64;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HashUtils {
    private static final String TAG = HashUtils.class.getSimpleName();

    public static String fileHash(String filePath) {
        String returnVal = null;
        MessageDigest digest;
        InputStream inputStream = null;
        final byte[] buffer = new byte[8192];
        int read;
        try {
            digest = MessageDigest.getInstance("MD5");
            inputStream = new FileInputStream(filePath);
            // The file is read in 8 KB chunks, so memory use does not grow with file size; the
            // loop ends when read returns -1 at end of file.
            while ((read = inputStream.read(buffer)) > 0)
                digest.update(buffer, 0, read);
            byte[] md5sum = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : md5sum) {
                // OR-ing with 0x100 forces three hex digits so substring(1) always leaves two:
                // byte 0x0A gives 0x10A, then "10a", then "0a", keeping the leading zero.
                sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1));
            }
            returnVal = sb.toString();
        } catch (Exception e) {
            if (Log2.isLoggable(TAG, Log.ERROR)) {
                Log2.error(TAG, "getFileHash Exception: " + e);
            }
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

        return returnVal;
    }

    public static String hmacSha256Base64(String key1, String key2)
                    throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        // The "7F" prefix keeps leading zero bytes of the hex key; the prefix byte is skipped below
        BigInteger bi = new BigInteger("7F" + key1, 16);
        byte[] keyBytes = bi.toByteArray();
        // Example: key1 "00ab" becomes "7F00ab", toByteArray gives 7F 00 AB, and the key bytes are
        // 00 AB. Non-hex input makes the BigInteger constructor throw NumberFormatException.
        SecretKeySpec secret_key = new SecretKeySpec(keyBytes, 1, keyBytes.length - 1, "HmacSHA256");
        sha256_HMAC.init(secret_key);
        byte[] raw = sha256_HMAC.doFinal(key2.getBytes("UTF-8"));
        // The output has no padding or line breaks and uses '-' and '_', so the 32-byte MAC
        // becomes 43 characters.
        return Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

}
