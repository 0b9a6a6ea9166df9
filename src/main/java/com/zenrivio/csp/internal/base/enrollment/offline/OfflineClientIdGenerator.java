package com.zenrivio.csp.internal.base.enrollment.offline;

import android.content.Context;

import com.zenrivio.csp.internal.base.KeyStore2;
import com.zenrivio.csp.internal.base.enrollment.EnrollmentToken;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.base.encoding.StringEncoder;

import java.util.UUID;

/**
 * The Class OfflineClientIdGenerator. Generates an enrollment token with a client id offline.
 */
public class OfflineClientIdGenerator
{

    private Context context;

    private static final String logTag = OfflineClientIdGenerator.class.getSimpleName();

    /**
     * Instantiates a new offline client id generator.
     *
     * @param ctx the Context
     */
    public OfflineClientIdGenerator(Context ctx)
    {
        this.context = ctx;
    }

    /**
     * Generate a ClientId offline. The shared key is needed to generate it. The client id is the
     * nonce without dashes followed by "-", the first 10 characters of the encoded nonce and
     * shared key, and the first 2 characters of the nonce.
     * 
     * @return the enrollment token, or null if it could not be generated
     */
    public EnrollmentToken generateOfflineClientId()
    {
        EnrollmentToken token = null;
        // The store is fetched through this package-private method so a subclass in the same
        // package can supply a different store.
        KeyStore2 tokenStore = getTokenKeyStore();

        if (tokenStore == null) {
            // something went wrong while retriving the shared key.
            LogManager.error(logTag, "CspTokenKeyStore object was null, so failed");
            return null;
        }

        // The shared key is encoded into the client id, so a missing or empty key stops
        // generation.
        String sharedKey = tokenStore.getSecret();
        if (sharedKey == null || sharedKey.isEmpty()) {
            LogManager.error(logTag, "sharedKey was empty, so failed");
            return null;
        }

        String nonce = null;

        // generate nonce
        UUID guid = UUID.randomUUID();

        nonce = guid.toString();

        if (nonce == null || nonce.isEmpty()) {
            LogManager.error(logTag, "main guid generation empty.so failed");
            return null;
        }

        // A UUID string is 36 characters with 4 dashes. After removing them, nonceNoDash is 32 hex
        // characters and dash is 33 characters ending in "-".
        String nonceNoDash = nonce.replace("-", "");
        String dash = nonceNoDash + "-";

        String secondaryGuid = "";
        secondaryGuid = nonceNoDash + sharedKey;

        String hex = StringEncoder.encode(secondaryGuid);

        // needs at least 10 encoded characters and 2 nonce characters
        if (hex != null && hex.length() >= 10 && dash.length() >= 2) {
            // Example: a nonce starting "1b4e28ba-..." gives the 32 undashed characters, then "-",
            // then the first 10 encoded characters, then "1b". That makes 45 characters in all.
            String genID =
                    hex.substring(0, 10) + dash.substring(0, 2);
            String clientId = dash + genID;

            // The token's nonce is a second, fresh UUID, not the one the client id was built from.
            nonce = UUID.randomUUID().toString();
            LogManager.info(logTag, "Offline clientid has been generated :" + clientId);
            token = new EnrollmentToken();
            token.setClientId(clientId);
            token.setNonce(nonce);
            token.setTtl(0L);
        }

        // Null when the encoded string is null or shorter than 10 characters.
        return token;
    }

    KeyStore2 getTokenKeyStore()
    {
        return KeyStore2.getInstance(context, "YOUR_CSP_APP_ID");
    }

}
