/*
 * Downloads the monetization feature set from a configured server and stores it as the config
 * value that the ad flags are tested against. fetchConfig first checks connectivity; if offline,
 * it registers this instance as a network observer so onNetworkAvailable runs it again. When
 * online, it posts a JSON body of device and product fields and saves the reply's featureset on
 * HTTP 200. I/O errors and other failures schedule a retry through retryRunnable on the
 * TaskExecutor handler, 12 to 24 hours later.
 */
package com.zenrivio.component;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.android.network.NetworkManagerDelegate;
import com.zenrivio.encryption.ChallengePrefixer;
import com.zenrivio.network.JsonHttpConnection;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.CommonPhoneUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.Locale;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class MonetizationConfigFetcher implements NetworkManager.NetworkObserver
{
    private static final String TAG = "MonetizationConfigMan";

    private Context context;
    /**
     * Handler that runs delayed retries. removeCallbacks and postDelayed on it only touch this
     * instance's retryRunnable.
     */
    private final Handler handler;
    
    public MonetizationConfigFetcher(Context context)
    {
        this.context = context.getApplicationContext();
        this.handler = TaskExecutor.getHandler();
    }

    /**
     * Reads featureset from the JSON reply. Empty, the literal "null", negative or non-numeric
     * values leave the stored config unchanged, and a missing key or malformed JSON is caught and
     * only logged.
     */
    private void saveConfigFromResponse(String serverResponse)
    {
        if (Log2.isLoggable(TAG, Log.DEBUG))
        {
            Log2.debug(TAG, "serverResponse = " + serverResponse);
        }

        String featureSet;
        try
        {
            JSONObject jRespObject = new JSONObject(serverResponse);

            featureSet = jRespObject.getString("featureset");

            if (Log2.isLoggable(TAG, Log.DEBUG))
            {
                Log2.debug(TAG, "featureSet = " + featureSet);
            }

            // For example, "1025" is stored as is, while "-1" passes this test and is then
            // rejected by the sign check below.
            if (!TextUtils.isEmpty(featureSet) && !featureSet.equalsIgnoreCase("null"))
            {
                int value = Integer.parseInt(featureSet);
                if (value < 0)
                {
                    // negative values are not stored
                    return;
                }
                AppConfigStore.getInstance(context).setMonetizationConfigValue(featureSet);
            }
            
        }
        catch (Exception e)
        {
            Log2.debug(TAG, "updateConfig", e);
        }
    }

    /**
     * Returns null if any lookup or JSON step throws, and fetchConfig then sends nothing and
     * schedules no retry.
     */
    private String buildInputParams()
    {
        String iParamStr = null;
        try
        {
            String hWid = CommonPhoneUtils.getHardwareId(context);
            String pkg = context.getPackageName();
            String dCtry = Locale.getDefault().getCountry();
            String cctry = ConfigManager.getInstance(context).getValue(
                    ConfigManager.Configuration.ORIGIN_COUNTRY);
            String affId = ProductInfo.getProperty(context, "product_affid");
            JSONObject jParamObject = new JSONObject();
            // The hardware id joined by "@" with the current time in milliseconds, passed through
            // ChallengePrefixer.encode before it is sent.
            String accessToken = hWid + "@" + System.currentTimeMillis();

            jParamObject.put("accesstoken", ChallengePrefixer.encode(accessToken, context));
            jParamObject.put("hardwareid", hWid);
            jParamObject.put("buildpackage", pkg);
            jParamObject.put("affiliate", affId);
            jParamObject
                    .put("country", (TextUtils.isEmpty(cctry)) ? dCtry : cctry);
            jParamObject.put("vendor", "");
            iParamStr = jParamObject.toString();
        }
        catch (Exception e)
        {
            Log2.debug(TAG, "getInputParam", e);
        }
        return iParamStr;
    }

    private Runnable retryRunnable = new Runnable() {

        @Override
        public void run()
        {
            fetchConfig();
        }
    };
    
    public void fetchConfig()
    {
        // Drops a retry this instance already posted, so a direct call and a pending retry do not
        // both run.
        handler.removeCallbacks(retryRunnable);

        try
        {
            NetworkManager net = new NetworkManagerDelegate(context);
            // An exception from this check is only logged, and the fetch goes ahead as if the
            // device were online.
            if (!net.isActiveNetworkSatisfied(NetworkManager.Constraint.Any))
            {
                Log2.debug(TAG, "Network isn't available, skip");
                //wait the network ready.
                net.registerObserver(NetworkManager.Constraint.Any, this);
                // No retry is posted on this path; the next attempt comes from onNetworkAvailable.
                return;
            }
        }
        catch (Exception e)
        {
            if (Log2.isLoggable(TAG, Log.DEBUG))
            {
                Log2.debug(TAG, "encountered exception to check network availability.");
            }
        }
        
        String urlString = ConfigManager.getInstance(context).getValue(
                ConfigManager.Configuration.MONETIZATION_SERVER_URL);
        
        if (Log2.isLoggable(TAG, Log.DEBUG))
        {
            Log2.debug(TAG, "Connection Initialized: " + urlString);
        }
        
        boolean failed = false;
        HttpURLConnection urlConnection = null;
        try
        {
            JsonHttpConnection.Builder builder = new JsonHttpConnection.Builder();
            builder.setUrl(urlString);           
            JsonHttpConnection conn = builder.build();

            urlConnection = conn.openConnection();
            // For HTTPS only, installs the socket factory from the default SSLContext.
            if (urlConnection instanceof HttpsURLConnection)
            {
                SSLContext sslContext = SSLContext.getDefault();
                if (sslContext != null)
                {
                    SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                    ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslSocketFactory);
                }
            }
            urlConnection.connect();

            String dataStr = buildInputParams();
            if (null != dataStr)
            {
                /* get answer */
                conn.writeBody(urlConnection, dataStr);

                // The body is read before the status code, and only a 200 reply is parsed. Other
                // codes neither save nor retry.
                String serverResponse = conn.readResponse(urlConnection);
                int respcode = urlConnection.getResponseCode();

                if (respcode == HttpURLConnection.HTTP_OK)
                {
                    saveConfigFromResponse(serverResponse);
                }
            }
        }
        catch (MalformedURLException e)
        {
            // a bad URL is not retried
            Log2.debug(TAG, "MalformedURLException", e);
        }
        catch (IOException e)
        {
            // MalformedURLException is a subclass of IOException and is taken by the earlier
            // clause. Only this branch and the general Exception branch mark the attempt as
            // failed.
            Log2.debug(TAG, "IOException", e);
            failed = true;
        }
        catch (Exception e)
        {
            Log2.debug(TAG, "No Response from server", e);
            failed = true;
        }
        finally
        {
            if (urlConnection != null)
            {
                // Runs on every path once a connection was opened, including after failures.
                urlConnection.disconnect();
            }
        }
        
        if(failed)
        {
            long ONE_HOUR = 3600 * 1000;
            Random random = new Random();
            //set to 12 hours + [0, 12) hours randomly.
            long newDelay = 12 * ONE_HOUR + random.nextInt(12 * (int)ONE_HOUR);
            handler.postDelayed(retryRunnable, newDelay);
            
            if (Log2.isLoggable(TAG, Log.DEBUG))
            {
                Log2.debug(TAG, "Retry interval: " + newDelay);
            }
        }
    }
    

    
    @Override
    public void onNetworkLost()
    {
        
    }
    
    @Override
    public void onNetworkAvailable()
    {
        Log2.debug(TAG, "Network is available now, sync config from server.");
        //cancel the network observer.
        new NetworkManagerDelegate(context).unregisterObserver(this);
        fetchConfig();
    }
}
