/*
 * Holds the parameters the challenge code reads: secret id, key, IV, salt, key size, iteration
 * count, hash algorithm name and source id. create derives the secret id, key, salt and IV by
 * passing built-in byte tables, and for key and salt the caller's device and app secrets, through
 * StringDecryptor. It fixes the remaining values itself. The only constructor is private, so
 * create is the only way to get an instance.
 */
package com.zenrivio.mobile.web.config;

import android.content.Context;

import com.zenrivio.encryption.StringDecryptor;

public class AuthConfig {

    /**
     * Static, so every instance shares it; after the first construction isInitialized returns true
     * on all instances.
     */
    private static boolean initialized = false;
    int secretId = -1;
    // key size
    int keySize = 0;
    // Iterations
    int iterations = 0;
    // Key
    String key = null;
    // Iv
    String iv = null;
    // Salt
    String salt = null;
    // Source
    String source = null;
    // Hash algorithm
    String hashAlgorithm = "SHA256";

    /**
     * These tables are only handed to StringDecryptor and are never read directly in this class.
     */
    private static final byte[] ENCODED_SECRET_ID_BYTES = {(byte) 106,(byte) 109, (byte) 70, (byte) 74};
    private static final byte[] ENCODED_IV_BYTES = {(byte) 106, (byte) 109, (byte) 90, (byte) 118};
    private static final byte[] ENCODED_KEY_BYTES = {(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
    private static final byte[] ENCODED_SALT_BYTES = {(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};

    private AuthConfig(int secretId, String key, String iv, String salt, int keyLength, int iteration, String algo, String source, Context ctx){
        this.secretId = secretId;
        this.key = key;
        this.iv = iv;
        this.salt = salt;
        keySize = keyLength;
        iterations = iteration;
        hashAlgorithm = algo;
        this.source = source;
        initialized = true;
    }

    public static AuthConfig create(Context context, String source, byte[] deviceSecret, byte[] appSecret) {
        StringDecryptor stringDecryptor = new StringDecryptor();
        // Integer.valueOf throws NumberFormatException if the decoded text is not an integer, so
        // create throws instead of returning a config.
        int secretId = Integer.valueOf(stringDecryptor.decode(ENCODED_SECRET_ID_BYTES));
        // The key puts the built-in table first and appSecret second with third argument 1. The
        // salt puts deviceSecret first and the table second with third argument 2.
        String key = stringDecryptor.decode(ENCODED_KEY_BYTES, appSecret, 1);
        String salt = stringDecryptor.decode(deviceSecret, ENCODED_SALT_BYTES, 2);
        String iv = stringDecryptor.decode(ENCODED_IV_BYTES);
        // Key size 128, 7 iterations and SHA256 are fixed here. ChallengeBuilder passes them on to
        // AESEncryption, ChallengePrefixer and HashHelper.
        return new AuthConfig(secretId, key, iv, salt, 128, 7, "SHA256", source, context);
    }

    /**
     * Reports the static flag, not whether this instance's fields hold usable values.
     */
    public boolean isInitialized() {
        return initialized;
    }

    public int getSecretId() {
        return secretId;
    }

    public int getKeySize() {
        return keySize;
    }

    public int getIterations() {
        return iterations;
    }

    public String getKey() {
        return key;
    }

    public String getSalt() {
        return salt;
    }

    public String getHashAlgorithm() {
        return hashAlgorithm;
    }
    public String getSourceId() {
        return source;
    }
}
