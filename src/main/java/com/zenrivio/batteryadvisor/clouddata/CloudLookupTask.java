/*
 * Sends the device's installed non-system packages to a lookup server and caches the per-app
 * results locally. execute builds a JSON payload from collectInstalledApps through CloudJsonFormat
 * and posts it only when the network is available. It parses a 200 response back into CloudAppInfo
 * objects and hands a non-empty list to CloudDataStore.replaceAll. Each step returns null or an
 * empty list on failure, and any null stops the chain without touching the stored data.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.batteryadvisor.rank.apps.AppManager;
import com.zenrivio.network.CommonHttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CloudLookupTask implements DrainRateCallback {
    private static final String TAG = "CloudLookupTask";
    private Context context;

    public CloudLookupTask(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Do a look-up
     */
    private String postLookupRequest(CloudRequest server, JSONObject jsonobj) {
        // Returns the response body only for a 200 status with an entity; a failed post creation,
        // a charset error, any other status or an exception all yield null.
        String resultStr = null;
        HttpPost httpPost = createLookupPost(server);

        if (httpPost != null) {
            try {
                StringEntity stringEntity = new StringEntity(jsonobj.toString(), "UTF-8");
                stringEntity.setContentType("application/json");
                httpPost.setEntity(stringEntity);
            } catch (java.nio.charset.UnsupportedCharsetException e1) {
                return resultStr;
            }
            HttpClient httpClient = null;
            try {
                httpClient = new CommonHttpClient(context);
                HttpResponse httpResponse = httpClient.execute(httpPost);

                if (httpResponse != null) {
                    StatusLine statusline = httpResponse.getStatusLine();
                    HttpEntity httpEntity = httpResponse.getEntity();
                    if (statusline != null && httpEntity != null) {
                        int statusCode = statusline.getStatusCode();
                        if (HttpStatus.SC_OK == statusCode) {
                            resultStr = EntityUtils.toString(httpResponse.getEntity());
                            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                                Log2.debug(TAG, resultStr);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log2.debug(TAG, "HTTP execute error", e);
            } finally {
                // A new client is built for each request, and its connection manager is shut down
                // on every path after the client has been created.
                if (httpClient != null) {
                    ClientConnectionManager mgr = httpClient.getConnectionManager();
                    if (mgr != null) {
                        mgr.shutdown();
                    }
                }
            }
        }

        return resultStr;
    }

    /**
     * Get the list of installed applications, leaving out those AppManager filters.
     * 
     * @return the list of installed applications
     */
    private List<InstalledApp> collectInstalledApps() {
        List<InstalledApp> appsInfo = new LinkedList<InstalledApp>();

        // Packages are added in PackageManager order; an exception midway returns the ones
        // gathered so far rather than failing the lookup.
        try {
            PackageManager packageManager = context.getPackageManager();
            if (null == packageManager) {
                return appsInfo;
            }
            List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
            if (packageInfos != null) {
                for (PackageInfo pkg : packageInfos) {
                    InstalledApp appInfo = new InstalledApp();
                    int appUid = pkg.applicationInfo.uid;
                    // System and admin packages, as judged by AppManager from the uid and package
                    // name, are skipped before their name and versionCode are recorded.
                    if (AppManager.isSystemOrAdminApp(context, appUid, pkg.packageName)) {
                        continue;
                    }
                    appInfo.setPackageName(pkg.packageName);
                    appInfo.setVersion(pkg.versionCode);
                    appsInfo.add(appInfo);
                }
            }
        } catch (Exception ex) {
        }

        return appsInfo;
    }

    /**
     * Create the look-up request JSONObject by local installed applications.
     * 
     * @param context Context
     * @return the look-up request JSONObject
     */
    private JSONObject buildLookupPayload(Context context) {
        List<InstalledApp> apps = collectInstalledApps();
        // Nothing is sent when no eligible package is found; execute treats the null as a reason
        // to skip this run.
        if (apps != null && !apps.isEmpty()) {
            return CloudJsonFormat.buildRequestJson(context, apps);
        }

        return null;
    }

    private void saveLookupResults(List<CloudAppInfo> appList) {
        CloudDataStore store = new CloudDataStore(context);
        store.replaceAll(appList);
    }

    private HttpPost createLookupPost(CloudRequest server) {
        String model = Build.MODEL;

        HttpPost httpPost = null;
        try {
            String encodedModel = URLEncoder.encode(model, "UTF-8");
            // The URL-encoded device model and /apps are appended to the server address with no
            // separator added. For a model "AB 12" the tail becomes AB+12/apps, so any separator
            // must already end addr.
            String url = server.addr + encodedModel + "/apps";
            httpPost = new HttpPost(url);
            // The three headers carry the API version, the API name and the key from the
            // CloudRequest.
            httpPost.addHeader("X-McAfee-REP-API", server.apiVersion);
            httpPost.addHeader("X-McAfee-REP-APINAME", server.api);
            httpPost.addHeader("X-McAfee-MAC-KEY", server.key);
        } catch (UnsupportedEncodingException e) {
            Log2.debug(TAG, "", e);
        }

        return httpPost;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zenrivio.batteryadvisor.clouddata.DrainRateCallback#execute(com.zenrivio.batteryadvisor.clouddata.CloudRequest
     * )
     */
    @Override
    public void execute(CloudRequest server) {
        Log2.debug(TAG, "CloudLookupTask execute run!");

        JSONObject jsonObj = buildLookupPayload(context);

        // Both the payload and the network check gate the request; the payload is built first, so
        // the package scan runs even when offline.
        if (jsonObj != null && NetworkUtils.isAvailable(context)) {
            String resultStr = postLookupRequest(server, jsonObj);
            if (resultStr != null) {
                List<CloudAppInfo> meAppList = CloudJsonFormat.parseApps(context, resultStr);
                // Only a non-empty parse result replaces the table, so an empty or unparsable
                // response keeps the previously cached data.
                if (meAppList != null && meAppList.size() > 0) {
                    saveLookupResults(meAppList);
                }
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "Response: " + resultStr);
                }
            }
        }
    }
}
