/*
 * Builds an encrypted, signed challenge string from device details and a caller-supplied data
 * string, and can wrap that challenge in a Base64 JSON payload. buildPayload calls build, which
 * checks the AuthConfig flag and creates a ChallengeContext filled from the device. It then signs
 * the context with a hash, serializes it to JSON with Gson, encrypts it with AES and puts a prefix
 * derived from the iteration count in front. A null from any of these steps is passed up as a null
 * result, so callers of both public builders must handle null.
 */
package com.zenrivio.mobile.web.challenge;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.encryption.AESEncryption;
import com.zenrivio.encryption.ChallengePrefixer;
import com.zenrivio.mobile.web.config.AuthConfig;
import com.zenrivio.mobile.web.digest.HashHelper;
import com.zenrivio.mobile.web.storage.AuthorizationModels;

import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeBuilder {

    private static final String TAG = ChallengeBuilder.class.getName();

    private static AuthorizationModels.ChallengeContext createChallengeContext(Context context, String data, String algorithm, String salt, String key, String source) {
        AuthorizationModels.ChallengeContext challengeContext = new AuthorizationModels.ChallengeContext(context);
        // Only the digest of the data enters the signature, never the raw data. The signature
        // hashes salt, the context's toString, key, this digest and source in that order. toString
        // leaves out idur, so the signature stored there by setIdsi is not part of its own input.
        String digest = HashHelper.digest(data, algorithm);
        // create signature
        challengeContext.setIdsi(HashHelper.digest(salt + challengeContext + key + digest + source, algorithm));
        return challengeContext;
    }

    public static String build(Context context, String data, AuthConfig authConfig) {
        String challenge = null;
        // The flag is static in AuthConfig, so this check passes once any AuthConfig has been
        // constructed.
        if(authConfig.isInitialized()) {
            AuthorizationModels.ChallengeContext challengeContext = createChallengeContext(context, data, authConfig.getHashAlgorithm(), authConfig.getSalt(), authConfig.getKey(), authConfig.getSourceId());
            challenge = encryptChallenge(challengeContext, authConfig.getKey(), authConfig.getSalt(), authConfig.getKeySize(), authConfig.getIterations());
        } else {
            Log2.error(TAG, "Configuration params are not intialized");
        }
        return challenge;
    }

    public static String toJson(AuthorizationModels.ChallengeContext challengeContext) {
        Gson gson = new Gson();
        // Gson writes the public fields, including idur, which by this point holds the signature.
        return gson.toJson(challengeContext, AuthorizationModels.ChallengeContext.class);
    }

    /**
     * Encrypt a challenge context after converting to json
     */
    private static String encryptChallenge(AuthorizationModels.ChallengeContext challengeContext, String key, String salt, int keyLength, int iteration) {
        String encValue = null;
        // convert to json
        String jsonChallengeContext = toJson(challengeContext);
        // encryption algorithm parameters
        try {
            // Any exception from encryption is logged and turned into a null return rather than
            // thrown.
            encValue = AESEncryption.encrypt(jsonChallengeContext, key, salt, keyLength);
        } catch (Exception e) {
            Log2.error(TAG, "Exception while encryption of challenge", e);
            return null;
        }
        // With AuthConfig.create the iteration count is 7, and ChallengePrefixer maps that to the
        // prefix in front of the ciphertext.
        return ChallengePrefixer.getPrefix(iteration) + encValue.toString();
    }

    /**
     * Creates a json object with secretId and enc value of challengeContext.
     * Encodes the json data into base64 and returns it.
     */
    public static String buildPayload(String data, Context context, AuthConfig authConfig) {
        String encData64 = build(context, data, authConfig);
        // Null here means an uninitialized config or failed encryption, and no payload is built.
        if(encData64 == null) {
            return null;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("SecretId", authConfig.getSecretId());
            json.put("challenge", encData64);
            // The JSON holds SecretId and challenge. It is turned into bytes with the platform
            // default charset and Base64-encoded with NO_WRAP, so the payload is a single line.
            encData64 = Base64.encodeToString(json.toString().getBytes(), Base64.NO_WRAP);
        } catch (JSONException e) {
            Log2.error(TAG, "JSONException  - " + e);
            encData64 = null;
        }

        return encData64;
    }
}
