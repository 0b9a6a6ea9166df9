/*
 * Sends HTTP requests through HttpURLConnection with a set of CSP headers and stores the result as
 * an HttpResponse2. The constructor fills a header map once with version, device time, locale and
 * per-app settings. post then adds security tokens and the content type to that same map, so they
 * stay in place for later calls on the instance. doHttpCall2 replaces the stored response on every
 * call, reads the body from the input or error stream, and records a telemetry hit. post then
 * checks the status and throws CspHttpException for anything outside the success range.
 */
package com.zenrivio.csp.internal.base.http;

import android.content.Context;

import com.zenrivio.csp.internal.base.BaseComponent;
import com.zenrivio.csp.internal.base.CspManager;
import com.zenrivio.csp.internal.base.KeyStore2;
import com.zenrivio.csp.internal.base.Telemetry;
import com.zenrivio.csp.internal.base.device.DatabaseSetup;
import com.zenrivio.csp.internal.base.device.DeviceUtils;
import com.zenrivio.csp.internal.base.errorexception.CspHttpException;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.base.security.SecurityTokenGenerator;
import com.zenrivio.csp.internal.base.settings.AppConfigCache;
import com.zenrivio.csp.internal.constants.SecurityToken;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

/**
 * The Class CspHttpClient. Sends HTTP requests with CSP headers and security tokens and
 * keeps the last response.
 */
public class CspHttpClient extends BaseComponent
{
    private static final String logTag = CspHttpClient.class.getSimpleName();

    private Context context;
    /**
     * Shared by every call on this instance: entries added by post or addHeader are never removed,
     * so later requests resend them unless the same key is overwritten.
     */
    private HashMap<String, String> headers;
    /**
     * Replaced at the start of each doHttpCall2 and read by isSuccessResponse, post and
     * getResponse; null until the first call.
     */
    private HttpResponse2 response;
    private String appId;
    private String trackingName;

    private boolean tokensEnabled = true;
    private boolean tracking = false;

    /**
     * Instantiates a new csp http client.
     * 
     * @param context the context
     * @param appId the app id
     * @param trackingName the name used for tracking, the url if empty
     */
    public CspHttpClient(Context context, String appId, String trackingName)
    {
        this.context = context;
        this.appId = appId;
        this.trackingName = trackingName;
        moduleName = "http = ";
        headers = new HashMap<String, String>();
        // CSP-DeviceTime is taken once here, so every request from this instance carries the
        // construction time rather than the send time.
        headers.put("CSP-Version", "android - "
                + DatabaseSetup.getVersionName());
        headers.put("CSP-DeviceTime",
                String.valueOf(DeviceUtils.getUnixTimeSeconds()));
        headers.put("CSP-Locale", DeviceUtils.getLocale());

        if (this.appId != null) {
            headers.put("CSP-TrackAppId", this.appId);
            // add other tracking headers if any
            HashMap<String, String> extras = AppConfigCache.getInstance(this.context)
                    .getSettings(this.appId);
            if (extras != null && extras.size() != 0) {
                // putAll runs after the default headers, so a per-app setting with the same name
                // replaces the CSP value set above.
                headers.putAll(extras);
            }
        }

    }

    /**
     * Do http call.
     * 
     * @param url the url
     * @param method the method
     * @param body the body
     */
    private void doHttpCall2(String url, String method, String body){
        LogManager.info(logTag, "URL is :" + url);
        LogManager.info(logTag, "body is :" + body);
        // A fresh response is created per call: if the request fails before a status is read, it
        // keeps status code 0 and a null message, which isSuccessResponse treats as failure.
        response = new HttpResponse2();
        DataOutputStream output = null;
        InputStream is = null;
        BufferedReader reader = null;
        String responseStr;
    //Creating Telemetry object
    Telemetry telemetry = new Telemetry();

        try {
            if(tracking == true){
                telemetry.disable();
            }
            // App Tracking
            String packagename = this.appId;
            if (this.appId == null || this.appId.isEmpty()) {
                packagename = "YOUR_CSP_APP_ID";
            }
            String track = null;
            // The tracking name defaults to the url, so telemetry events are named Hit. followed
            // by the full url when the constructor got no name.
            if (this.trackingName == null || this.trackingName.isEmpty()) {
                track = url;
            } else {
                track = this.trackingName;
            }

            telemetry.setEventContext(packagename, componentName, getEffectiveModuleName(),
                    "CspHttpClient.doHttpCall");
            URL targetUrl = new URL(url);
            final HttpURLConnection conn = (HttpURLConnection) targetUrl.openConnection();
            // Only POST opens the output side; other methods send no body even when one is passed.
            if (method.compareTo("POST") == 0) {
                conn.setDoInput(true);
                conn.setDoOutput(true);
            }
            conn.setRequestMethod(method);
            String key;
            for (String header : headers.keySet()) {
                key = header;
                LogManager.info(logTag, "Header is :" + key);
                conn.setRequestProperty(key, headers.get(key));
            }

            if (method.compareTo("POST") == 0) {
                output = new DataOutputStream(conn.getOutputStream());
                // A null body on POST throws here and lands in the outer catch with the empty
                // response, so post then throws CspHttpException with status 0.
                output.write(body.getBytes("UTF-8"));
                output.flush();
            }
            try{
            // The status is read first because getInputStream throws for error statuses such as
            // 404, which moves reading to the error stream.
            final int responseCode = conn.getResponseCode();
            try {
                // The hit is recorded as successful before getInputStream runs; if that call
                // throws, a second event with false is also recorded under the same name.
                telemetry.trackBinaryEvent("Hit." + track, true);
                is = conn.getInputStream();
                reader = new BufferedReader(new InputStreamReader(is));
            }
            catch (Exception e) {
                telemetry.trackBinaryEvent("Hit." + track, false);
                reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                LogManager.debug(logTag,
                        "Exception in  doHttpCall() :" + e.getMessage());
            }

            StringBuilder builder = new StringBuilder();
                String str = null;
            // readLine drops line breaks, so a multi-line body is joined into one string with no
            // separators.
            while ((str = reader.readLine()) != null) {
                builder.append(str);
            }
            responseStr = builder.toString();
            // The regex matches the literal text <BR>, case-sensitive, so a<BR>b becomes ab.
            responseStr = responseStr.replaceAll("\\<BR>", "");
            
                response.setStatusMessage(responseStr);
                response.setStatusCode(responseCode);
                LogManager.info(logTag, "Response code  is :" + response.getStatusCode());
                LogManager.info(logTag, "Response  is :" + response.getStatusMessage());
                try {
                    response.setHeaders(conn.getHeaderFields());
                }
                catch (Exception e) {
                    LogManager
                            .error(logTag, "Exception while reading response headers : "
                                    + e.getMessage());
                }
            }catch (Exception e) {
                // Failures while reading are only logged; fields not yet set keep their defaults,
                // and post decides from the status code alone.
                LogManager.debug(logTag,
                        "Exception in  doHttpCall() :" + e.getMessage());
            }finally
            {
                 // close the streams and flush the telemetry data
                if (reader != null) {
                    // Each close runs in its own try, so one failing close does not skip the
                    // others, and telemetry is flushed last.
                    try {
                        reader.close();
                    }
                    catch (Exception e) {
                    }
                }
         
                if (output != null) {
                    try {
                        output.close();
                    }
                    catch (Exception e) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    }
                    catch (Exception e) {
                    }
                }
                telemetry.flush();          
            }
        }
        catch (Exception e) {
            // Reached for failures before the response code is read, such as a malformed url or a
            // failed body write; it repeats the same cleanup as the finally above.
            LogManager.debug(logTag,
                    "Exception in  doHttpCall() :" + e.getMessage());
            // close the streams and flush the telemetry data
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (Exception e2) {
                }
            }
     
            if (output != null) {
                try {
                    output.close();
                }
                catch (Exception e3) {
                }
            }

            if (is != null) {
                try {
                    is.close();
                }
                catch (Exception e4) {
                }
            }
            telemetry.flush(); 
        }
    }

    /**
     * Adds the security tokens2.
     * 
     * @param method the method
     * @param payload the payload
     * @param appid the appid
     */
    private void addSecurityTokens(String method, String payload, String appid)
    {
        // Any failure here is logged and swallowed, so the request is still sent, only without the
        // token headers.
        try {
            List<SecurityToken> securityHeaders;

            KeyStore2 store = KeyStore2.getInstance(context, appid);
            String enrollmentId = CspManager.getInstance(context).getEnrollmentId();
            // A missing enrollment id becomes an empty string, so the generator always gets a
            // value.
            if (enrollmentId == null || enrollmentId.isEmpty()) {
                enrollmentId = "";
            }

            SecurityTokenGenerator gen = new SecurityTokenGenerator(store.getKeyData(),
                    store.getSecret(),
                    enrollmentId,
                    store.getExtra(),
                    store.getLabel(),
                    store.getIterationCount(),
                    store.getCycles());

            boolean isMock = false;
            // Tokens are computed on each call from the method, payload, current UTC time, host
            // name and local IP, with mocking off.
            securityHeaders = gen.generateTokens(method,payload,
                    DeviceUtils.getUtcTimestamp(),
                    DeviceUtils.getHostName(),
                    DeviceUtils.getLocalIpAddress(),
                    isMock);
            for (SecurityToken s : securityHeaders) {
                // Tokens go into the shared header map, replacing those of an earlier call that
                // used the same keys.
                headers.put(s.getKey(), s.getValue());
            }

        }
        catch (Exception e) {
            LogManager.error(logTag,"Exception in addSecurityTokens() : " + e.getMessage());
        }

    }

    /**
     * Checks if is success response.
     * 
     * @return true, if is success response
     */
    private boolean isSuccessResponse()
    {
        // Success means 2xx or 304: 200 and 204 pass, while 301, 404 and the 0 left by a call that
        // never got a status fail.
        boolean success = false;

        // Check if response code falls within success range.
        if (((response.statusCode >= 200 && response.statusCode < 300) || response.statusCode == 304)) {
            success = true;
        }
        return success;
    }

    /**
     * Do http post.
     * 
     * @param baseUrl the url
     * @param postData the post data
     * @param contentType the content type
     * @param packageName the app id used for the security tokens
     * @return the http response2
     * @throws CspHttpException the csp http exception
     */
    public HttpResponse2 post(String baseUrl, String postData, String contentType, String packageName) throws CspHttpException
    {
        // Without a url or package name nothing is sent and the previous response is returned,
        // which is null if no call has run yet.
        if (baseUrl == null || baseUrl.isEmpty() || null == packageName || packageName.isEmpty()) {
            return response;
        }

        if (tokensEnabled) {
            // Tokens are added before the call so they are among the headers doHttpCall2 writes,
            // and they are computed from the same postData that is sent.
            addSecurityTokens("POST", postData, packageName);
        }

        if (contentType != null) {
            headers.put("Content-Type", contentType);
        }
        //here url, method , body
        doHttpCall2(baseUrl, "POST", postData);

        if (!isSuccessResponse()) {
            LogManager.error(logTag,"Error in doHttPost Response is :" + response.getStatusMessage()
                    + ", response code :" + response.getStatusCode());
            // The fixed text becomes the exception code, the server body its message, and the HTTP
            // status its response code.
            throw new CspHttpException("Network Error : Not Valid Response from Server",
                    response.getStatusMessage(), response.getStatusCode());
        }

        // all is well. return the response
        return response;
    }

    /**enable telemetry tracking logs */
    public void enableTracking(){
        tracking = true;
    }

    /**
     * Adds the header.
     * 
     * @param key the key
     * @param value the value
     * @return true, if successful
     */
    public boolean addHeader(String key, String value)
    {
        // An empty value is accepted and an existing key is overwritten; the header then goes out
        // on every later request.
        if (key == null || value == null || key.isEmpty()) {
            return false;
        }
        headers.put(key, value);
        return true;
    }

    /**
     * Gets the response.
     * 
     * @return the response
     */
    public HttpResponse2 getResponse()
    {
        return response;
    }
}
