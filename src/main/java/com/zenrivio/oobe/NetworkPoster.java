/*
 * Sends a byte body as an HTTP POST and returns the response text, or null when there is no
 * network or any step throws. postData checks connectivity through NetworkRequester, opens the
 * connection through NetworkManagerDelegate, applies configureConnection, writes the body, and
 * then reads the reply line by line with readData.
 */
package com.zenrivio.oobe;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.network.NetworkManagerDelegate;
import com.zenrivio.commandService.NetworkRequester;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

final class NetworkPoster {

    private static final String TAG = "NetworkHandler";

    /**
     * Lines are joined with no separator, so a reply of "a\nb" becomes "ab"; a null reader gives
     * "".
     */
    private static String readData(BufferedReader reader) throws IOException {
        StringBuilder sb = new StringBuilder();

        String data;
        if (reader != null) {
            Log2.debug(TAG, "readData reader not null");
            while ((data = reader.readLine()) != null) {
                sb.append(data);
                Log2.debug(TAG, "readData data received " + data);
            }
        }

        return sb.toString();
    }

    /**
     * setDoOutput has to be set before getOutputStream is called. A ProtocolException is only
     * logged, which leaves the connection's default method in place. Content-Length is the body's
     * byte count.
     */
    private static void configureConnection(HttpURLConnection connection, byte[] body) {
        connection.setDoInput(true);
        connection.setDoOutput(true);
        try {
            connection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            Log2.warn(TAG, "setHttpSettings: ", e);
        }
        connection.setRequestProperty("Authorization", "McAfee-Mobile-Authorization");
        connection.setRequestProperty("Content-Length", "" + body.length);
    }

    public static String postData(Context context, String url, byte[] data) {
        String responseData = null;
    // Without a connection, no request is attempted and null is returned.
    if(true == NetworkRequester.isNetworkConnected(context)){
        HttpURLConnection connection = null;
        OutputStream os = null;
        BufferedReader br = null;
        try {

            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                // This decodes the body with the platform default charset and is used only for the
                // debug log.
                String logMessage = new String(data);
                Log2.debug(TAG, "postData: sending message : url:" + url + " :data:" + logMessage);
            }

            URL urlObj = new URL(url);
            connection = new NetworkManagerDelegate(context)
                    .openConnection2(urlObj);
            configureConnection(connection, data);

            os = connection.getOutputStream();
            // The body is written before getInputStream, which completes the request. An HTTP
            // error status makes getInputStream throw, so the catch below leaves responseData
            // null.
            os.write(data);

            Log2.debug(TAG, "postData :start reading data");
            // The response is decoded as UTF-8 whatever charset the server declares.
            br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));

            responseData = readData(br);
        } catch (Exception e) {
            Log2.error(TAG, "Exception", e);
        } finally {
            try {
                Log2.debug(TAG, "closing connection");
                if (os != null) {
                    os.close();
                }

                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                Log2.error(TAG, "Exception", e);
            }
        }

        }else {
    	    
    	    Log2.debug(TAG, "postData no network so returning null ");

    	}

		Log2.debug(TAG, "postData data :" + responseData);

        return responseData;
    }
}
