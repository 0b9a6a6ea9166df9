/*
 * Downloads battery drain statistics for this device model with one HTTP GET. buildUrl forms the
 * address from the request's base address, the device's ANDROID_ID, the app package and the
 * URL-encoded model name; fetch sends it with three headers from the request and returns the body
 * text, or null if anything fails.
 */
package com.zenrivio.batteryadvisor.clouddata.drainrate;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.batteryadvisor.clouddata.CloudRequest;
import com.zenrivio.network.CommonHttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.util.EntityUtils;

public class DrainRateFetcher {
    public static String fetch(Context context, CloudRequest request) {
        String str = null;
        String url = buildUrl(context, request);
        HttpClient httpClient = new CommonHttpClient(context);
        // The three headers added next carry the request's apiVersion, api and key fields.
        HttpGet httpGet = new HttpGet(url);

        // Necessary HTTP headers
        httpGet.addHeader("X-McAfee-REP-API", request.apiVersion);
        httpGet.addHeader("X-McAfee-REP-APINAME", request.api);
        httpGet.addHeader("X-McAfee-MAC-KEY", request.key);

        try {
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();
            // Any exception, from connecting or reading the body, is caught and logged, leaving
            // str null for the caller.
            str = EntityUtils.toString(entity);
            if (Log2.isLoggable("BatteryDataUtil", Log.DEBUG)) {
                Log2.debug("BatteryDataUtil", "Response: " + str);
            }
        } catch (Exception e) {
            Log2.debug("BatteryDataUtil", "get", e);
        } finally {
            // Shutting down the connection manager in finally releases the client's connections on
            // success and failure alike; each call builds a new client.
            if (httpClient != null) {
                ClientConnectionManager conManager = httpClient
                        .getConnectionManager();
                if (conManager != null)
                    conManager.shutdown();
            }
        }
        return str;
    }

    private static String buildUrl(Context context, CloudRequest request) {
        String encodedModel = null;
        try {
            encodedModel = URLEncoder.encode(Build.MODEL,
                    "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log2.warn("BatteryDataUtil", "generateUrl: ", e);
        }
        StringBuilder builder = new StringBuilder();
        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Nothing is inserted between the base address and the device id, so any separator must
        // already be part of addr; a model of Model X 1 encodes to Model+X+1, giving a path ending
        // /models/Model+X+1/battery.
        builder.append(request.addr)
                .append(deviceId)
                .append('/')
                .append(context.getPackageName())
                .append("/models/")
                .append(encodedModel)
                .append("/battery");
        return builder.toString();
    }
}
