/*
 * Reads a whole input stream as UTF-8 text and parses it into a JSONObject. Errors are logged and
 * reported to the caller as null.
 */
package com.zenrivio.admediation.utils;

import com.zenrivio.android.diagnostics.Log2;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods to get JSONObject from a stream
 */
public class JsonFileReader {

    private static final String TAG = JsonFileReader.class.getSimpleName();

    /**
     * Parse a json stream to get the JSONObject
     *
     * @return JSONObject or null in-case of error
     */
    public static JSONObject parseJsonStream(InputStream is) {

        byte[] buffer = null;
        try {
            // The buffer is sized from available() and filled by a single read call.
            int size = is.available();

            buffer = new byte[size];
            is.read(buffer);
            is.close();

            String json = null;
            json = new String(buffer, "UTF-8");
            // Text that is not a JSON object throws JSONException, which is logged below, and the
            // method then returns null.
            return new JSONObject(json);

        } catch (IOException e) {
            Log2.error(TAG, "IOException", e);
        } catch (JSONException j) {
            Log2.error(TAG, "IOException", j);
        } finally {
            // The stream is closed on every path, including after the explicit close above; a
            // failure here is only logged.
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log2.error(TAG, "IOException", e);
                }
            }
        }
        return null;
    }
}
