package com.zenrivio.android.gti.blockpage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.gti.GtiRating.Risk;
import com.zenrivio.android.gti.result.RatingResult;
import com.zenrivio.android.gti.storage.BlockTokenStore;
import com.zenrivio.android.gti.storage.GtiConfig;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class BlockPageUrlBuilder {
    private Context context = null;
    private BlockTokenStore cache = null;

    // Token length = 8
    // Token cache expire per 5 * 60 secs
    private static final int TOKEN_LENGTH = 8;
    private static final long TOKEN_EXPIRE_INTERVEL = 5 * 60 * 1000;
    private static final String LOG_TAG = "BlockPage";

    // Public constructor.
    public BlockPageUrlBuilder(Context context)
    {
        this.context = context.getApplicationContext();
        this.cache = new BlockTokenStore(this.context);

        // Purge all expired items
        this.purgeExpiredTokens();
    }

    private synchronized String generateToken()
    {
        String pool      = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int   length     = pool.length();
        int   poolCount  = 0;
        SecureRandom randomGen = new SecureRandom();
        StringBuilder strBuilder = new StringBuilder();

        while (strBuilder.length() < TOKEN_LENGTH)
        {
            poolCount = randomGen.nextInt(length);
            strBuilder.append(pool.charAt(poolCount));
        }

        return strBuilder.toString();
    }

    // Encrypt Json with security mode AES/CBC/PKCS5Padding
    private String encrypt(String srcString)
    {
        String encryptedString = "";

        String key       = GtiConfig.getInstance(context).getBlockPageKey();
        String parameter = GtiConfig.getInstance(context).getBlockPageParameter();

        try
        {
            SecretKeySpec kspec  = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
            IvParameterSpec vspec = new IvParameterSpec(parameter.getBytes("UTF-8"));

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, kspec, vspec);

            byte[] encrypted = cipher.doFinal(srcString.getBytes());
            encryptedString  = Base64.encodeToString(encrypted, 2);
            encryptedString = URLEncoder.encode(encryptedString, "UTF-8");
        }
        catch (Exception e)
        {
            Log2.debug(LOG_TAG, "", e);
            encryptedString = "";
        }

        return encryptedString;
    }

    // Build the encrypted url parameter from a json object with
    // Category, Scheme, Url, Token, BackUrl, Affid, ProductVersion and SDKVersion.
    private String buildParameters(RatingResult ratingResult, String backUrl)
    {
        int    nCategory   = 0;
        String strScheme   = null;
        String strVisitUrl = null;
        String strToken    = null;
        String strAffid    = null;
        String strVersion  = null;
        String strParameter= null;
        String strJson     = null;
        String strSdkVersion = null;


        // Category total two types : category 1 ; category 2
        // Category = 1 represent High Risk.
        // Category = 2 represent the opposites.
        if (ratingResult.getRisk().equals(Risk.High))
        {
            nCategory = 1;
        }
        else
        {
            nCategory = 2;
        }

        strScheme = context.getPackageName();

        // Prefix the urls with "http://" unless they start with "http://" or "https://".
        String lowercaseRatingResult = ratingResult.getDescription().toLowerCase();
        strVisitUrl = ratingResult.getDescription();

        if (!lowercaseRatingResult.startsWith("http://") && !lowercaseRatingResult.startsWith("https://"))
        {
            strVisitUrl = "http://" + ratingResult.getDescription();
        }

        String lowercaseBackUrl = backUrl.toLowerCase();

        if (!lowercaseBackUrl.startsWith("http://") && !lowercaseBackUrl.startsWith("https://"))
        {
            backUrl = "http://" + backUrl;
        }

        strToken   = generateToken();
        strAffid   = GtiConfig.getInstance(context).getAffId();
        strVersion = GtiConfig.getInstance(context).getAppVersion();
        strSdkVersion = GtiConfig.getInstance(context).getSdkVersion();

        // Cache the token
        synchronized (this.cache)
        {
            // Save the new token with its creation time
            this.cache.putToken(strToken, System.currentTimeMillis());
        }

        // Json format string
        JSONObject jsonObj = new JSONObject();

        try
        {
            jsonObj.put("Category", nCategory);
            jsonObj.put("Scheme",strScheme);
            jsonObj.put("Url", strVisitUrl);
            jsonObj.put("Token", strToken);
            jsonObj.put("BackUrl", backUrl);
            jsonObj.put("Affid", strAffid);
            jsonObj.put("ProductVersion",strVersion);
            jsonObj.put("SDKVersion",strSdkVersion);
        }
        catch (Exception e)
        {
        }

        String tempjson = jsonObj.toString();
        strJson = tempjson.replace("\\", "");
        strParameter = encrypt(strJson);

        if (Log2.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log2.debug(LOG_TAG, "category : " + nCategory);
            Log2.debug(LOG_TAG, "scheme : " + strScheme);
            Log2.debug(LOG_TAG, "visitUrl : " + strVisitUrl);
            Log2.debug(LOG_TAG, "token : " + strToken);
            Log2.debug(LOG_TAG, "backUrl : " + backUrl);
            Log2.debug(LOG_TAG, "affid : " + strAffid);
            Log2.debug(LOG_TAG, "sdkVersion : " + strSdkVersion);
            Log2.debug(LOG_TAG, "productVersion : " + strVersion);
            Log2.debug(LOG_TAG, "Json string : " + strJson);
            Log2.debug(LOG_TAG, "parameter : " + strParameter);
        }

        return strParameter;
    }

    private void purgeExpiredTokens()
    {
        synchronized (this.cache)
        {
            long now = System.currentTimeMillis();
            Map<String, Long> tokens = this.cache.getTokens();

            for (String token : tokens.keySet())
            {
                long at = tokens.get(token);

                if (now - at > TOKEN_EXPIRE_INTERVEL)
                {
                    this.cache.removeToken(token);
                }
            }
        }
    }

    /**
     * Returns the url for the block page if it's enabled and the result warrants
     * a block page.
     *
     * @param ratingResult Rating result containing the information about the content.
     * @param backUrl The back url passed to the block page.
     * @return The url of the block page to load.
     */
    public String getBlockPageUrl(RatingResult ratingResult, String backUrl)
    {
        String url = null;

        // Don't provide a block page url if the result object is invalid.
        if (ratingResult == null || TextUtils.isEmpty(ratingResult.getSource())) {
            return null;
        }

        String blockpageUrl = GtiConfig.getInstance(context).getBlockUrl();
        Risk risk = ratingResult.getRisk();

        // Don't provide a block page url if none is configured.
        if (TextUtils.isEmpty(blockpageUrl)) {
            return null;
        }

        if (Risk.High.equals(risk) || Risk.Medium.equals(risk))
        {
            String params = buildParameters(ratingResult, backUrl);
            purgeExpiredTokens();
            url = blockpageUrl + String.format(Locale.US, "?Parameters=%s", params);
        }

        return url;
    }

    /**
     * Returns true if the token given is valid, false otherwise.
     *
     * @param url The url for token checks.
     * @param token The token for token checks.
     * @return if the token is valid, returns true; The others, returns false.
     */
    public boolean isTokenValid(String url, String token)
    {
        boolean result    = false;
        boolean cacheHit  = false;
        long tokenTime;

        if(!TextUtils.isEmpty(token))
        {
            synchronized (this.cache)
            {
                cacheHit = this.cache.hasToken(token);

                if (cacheHit)
                {
                    tokenTime = this.cache.getTokenTime(token);

                    if ((System.currentTimeMillis() - tokenTime) >= TOKEN_EXPIRE_INTERVEL)
                    {
                        // at the end, remove the  expire item.
                        this.cache.removeToken(token);
                    }
                    else
                    {
                        result = true;
                    }
                }
            }
        }

        return result;
    }
}
