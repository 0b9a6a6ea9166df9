/*
 * Uploads the battery report collected by CloudInfoCollector to a per-device endpoint. execute
 * checks the network, asks the collector for a JSON report and passes it to postReport. postReport
 * builds the POST, sends it, and clears the collector's data only after a 200 response with a
 * body. On any other outcome the collector is not touched.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.collect.CloudInfoCollector;
import com.zenrivio.network.CommonHttpClient;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class CloudReportTask implements DrainRateCallback {
    private static final String TAG = "CloudReportTask";
    private Context context;

    public CloudReportTask(Context context) {
        this.context = context.getApplicationContext();
    }

    private void postReport(CloudRequest server, JSONObject jsonobj) {
        // A null server or report is logged at debug level and ends the call without a request.
        if (server == null || jsonobj == null) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "server = " + server + " jsonObj = " + jsonobj);
            }
            return;
        }

        HttpPost httpPost = createReportPost(server);

        if (httpPost == null) {
            Log2.debug(TAG, "httpPost = null");
            return;
        }

        try {
            StringEntity stringEntity = new StringEntity(jsonobj.toString(), "UTF-8");
            stringEntity.setContentType("application/json");
            httpPost.setEntity(stringEntity);

        } catch (java.nio.charset.UnsupportedCharsetException e1) {
            Log2.debug(TAG, "", e1);
            return;
        }

        // A new client is created for each report, and its connection manager is shut down in the
        // finally block.
        HttpClient httpClient = new CommonHttpClient(context);

        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "Content = " + jsonobj);
        }

        try {
            HttpResponse httpResponse = httpClient.execute(httpPost);
            if (httpResponse != null) {
                StatusLine statusline = httpResponse.getStatusLine();
                HttpEntity httpEntity = httpResponse.getEntity();
                if (statusline != null && httpEntity != null) {
                    int statusCode = statusline.getStatusCode();
                    // Clearing only on success means a failed or non-200 upload does not discard
                    // what was collected.
                    if (HttpStatus.SC_OK == statusCode) {
                        CloudInfoCollector collector = CloudInfoCollector.getInstance(context);
                        collector.clearCollected();
                    }
                }
            }
        } catch (ClientProtocolException e) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "", e);
            }
        } catch (Exception e) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "", e);
            }
        } finally {
            if (httpClient != null) {
                ClientConnectionManager mgr = httpClient.getConnectionManager();
                if (mgr != null) {
                    mgr.shutdown();
                }
            }
        }
    }

    private HttpPost createReportPost(CloudRequest server) {
        HttpPost httpPost = null;
        try {
            // The device path segment is the Settings.Secure ANDROID_ID, appended to addr with no
            // separator, followed by /battery/status.
            String did = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String url = server.addr + did + "/battery/status";
            httpPost = new HttpPost(url);
            httpPost.addHeader("X-McAfee-REP-API", server.apiVersion);
            httpPost.addHeader("X-McAfee-REP-APINAME", server.api);
            httpPost.addHeader("X-McAfee-MAC-KEY", server.key);
        } catch (Exception ex) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "", ex);
            }
            httpPost = null;
        }

        return httpPost;
    }

    @Override
    public void execute(CloudRequest server) {
        Log2.debug(TAG, "CloudReportTask execute run!");

        // When offline the trigger is only logged; nothing is built, sent or cleared.
        if (NetworkUtils.isAvailable(context)) {
            try {
                CloudInfoCollector infoCollector = CloudInfoCollector.getInstance(context);
                JSONObject jsonObj = infoCollector.buildReport();
                postReport(server, jsonObj);
            } catch (Exception ex) {
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "", ex);
                }
            }
        } else {
            Log2.debug(TAG, "Network isn't available, ignore this report trigger.");
        }
    }

}
