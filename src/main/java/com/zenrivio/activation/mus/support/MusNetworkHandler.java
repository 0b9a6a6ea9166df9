/*
 * Sends a JSON string by HTTP POST and returns the response body as a string, or null. postJson
 * encodes the payload as UTF-8 and passes it to postData, which checks connectivity and opens the
 * connection through NetworkManagerDelegate. applySettings then sets timeouts, method and headers,
 * plus CSP token headers when signing is on, before postData writes the body and reads the reply
 * line by line. method is set only in the constructor, and headers persist across calls on one
 * instance.
 */
package com.zenrivio.activation.mus.support;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.network.NetworkManagerDelegate;
import com.zenrivio.commandService.NetworkRequester;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.core.StateFlag;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class MusNetworkHandler {
    private static final String TAG = "MUSNetworkHandler";
    private Context context;
    private String method;
    private HashMap<String, String> headers;
    /**
     * Read once at construction; applySettings converts it to milliseconds for both the connect
     * and read timeouts.
     */
    private int timeoutSecs;
    private StateFlag helper;
    /**
     * When true, each request blocks while CSP tokens are fetched before it is sent.
     */
    private boolean signRequests;

    /**
     * @param signRequests whether csp tokens should be put in the request or not
     */
    public MusNetworkHandler(Context context, boolean signRequests) {
        this.context = context;
        this.method = "POST";
        this.signRequests = signRequests;
        headers = new HashMap<>(2);
        if (helper == null) {
            helper = new StateFlag();
        }
        // Fetch the timeout from the configuration
        timeoutSecs = ConfigManager.getInstance(context).getIntegerConfig(ConfigManager.Configuration.NET_REQUEST_TIMEOUT_SECS);
    }

    /**
     * Reads data from the input buffer and send as string
     *
     * @return data from buffer as string
     */
    private String readResponse(BufferedReader reader) throws IOException {
        StringBuilder data = new StringBuilder();
        String temp;
        if (reader != null) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "readData reader not null");
            }
            // readLine strips line terminators and the pieces are joined with nothing between
            // them, so a body of "a\nb" comes back as "ab".
            do {
                temp = reader.readLine();
                if (temp == null) {
                    break;
                }
                data.append(temp);
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "readData data received " + temp);
                }
            } while (true);
        }
        return data.toString();
    }

    /**
     * sends data to host url
     *
     * @param payloadString  when csp is enabled, the plain text version of the json
     * @return response as string
     */
    private String postData(String destinationUrl, byte[] postBytes, String payloadString) {
        // Stays null when there is no network or when any step throws, including the IOException
        // that getInputStream raises for an error HTTP status.
        String data = null;
        if (NetworkRequester.isNetworkConnected(context)) {
            OutputStream os = null;
            BufferedReader reader = null;
            try {
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "postData: sending message : url:" + destinationUrl
                            + " : data:" + payloadString);
                }
                URL url = new URL(destinationUrl);
                HttpURLConnection httpCon = new NetworkManagerDelegate(context).openConnection2(url);
                // Settings and headers must be applied before getOutputStream, because that call
                // connects and request properties can no longer be set afterwards.
                applySettings(httpCon, payloadString, postBytes != null ? postBytes.length : 0);
                if (postBytes != null) {
                    os = httpCon.getOutputStream();
                    os.write(postBytes);
                }
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "postData :start reading data");
                }

                reader = new BufferedReader(new InputStreamReader(httpCon.getInputStream(),
                        "UTF-8"));
                // now read the data from the reader
                data = readResponse(reader);
            } catch (Exception e) {
                Log2.error(TAG, "Exception", e);
            } finally {
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "closing connection");
                }
                // Closes whichever streams were opened, even when an exception was thrown midway.
                closeQuietly(os);
                closeQuietly(reader);
            }
        } else {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "postData no network so returning null ");
            }
        }
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "postData data :" + data);
        }
        return data;
    }

    private void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            if (Log2.isLoggable(TAG, Log.ERROR)) {
                Log2.error(TAG, "Exception", e);
            }
        }
    }

    private void applySettings(HttpURLConnection httpCon, String data, int payloadLength) {
        // Example: a configured value of 30 gives 30000 ms; a value of 0 makes HttpURLConnection
        // wait with no timeout.
        httpCon.setConnectTimeout(timeoutSecs * 1000);
        httpCon.setReadTimeout(timeoutSecs * 1000);
        httpCon.setDoInput(true);
        if ("POST".equalsIgnoreCase(method)) {
            httpCon.setDoOutput(true);
            // The length is the UTF-8 byte count, not the character count: "é" is one character
            // but two bytes. Zero is sent when there is no body.
            httpCon.setRequestProperty("Content-Length", "" + payloadLength);
        }
        try {
            httpCon.setRequestMethod(method);
        } catch (ProtocolException e) {
            if (Log2.isLoggable(TAG, Log.WARN)) {
                Log2.warn(TAG, "setHttpSettings: ", e);
            }
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            httpCon.setRequestProperty(entry.getKey(), entry.getValue());
        }
        // Tokens are built over the plain-text payload, which is why postData carries that string
        // alongside the encoded bytes.
        if (signRequests) {
            MusRequestUtils.setCspTokenHeaders(context, httpCon, data);
        }
    }

    /**
     * @return byte array of utf8 encoded string, system default if failed
     */
    private byte[] toUtf8Bytes(String payload) {
        byte[] parameter;
        try {
            parameter = payload.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            parameter = payload.getBytes();
        }
        return parameter;
    }

    public String postJson(String urlSt, String payload) {
        // The header stays in the shared map, so later requests from this instance send it too.
        headers.put("Content-type", "text/json");
        byte[] bytes = null;
        // A null payload sends no body with Content-Length 0, and any CSP token is then requested
        // with method GET.
        if (payload != null) {
            bytes = toUtf8Bytes(payload);
        }
        return postData(urlSt, bytes, payload);
    }

}
