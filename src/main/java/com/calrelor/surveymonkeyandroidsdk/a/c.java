/*
 * Downloads a page in the background and returns a JSONObject holding the survey status JSON
 * embedded in it plus the raw HTML. doInBackground hands the URL to a(String...), which opens the
 * connection, reads the whole body with a(InputStream) and parses it with a(String). Any exception
 * is logged and gives an empty JSONObject, while a page without the embed marker gives null.
 */
package com.calrelor.surveymonkeyandroidsdk.a;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads a survey page and extracts the survey status JSON embedded in it.
 */
public class c extends AsyncTask<String, Void, JSONObject> {

    @Override
    protected JSONObject doInBackground(String... params) {
        return a(params);
    }

    protected JSONObject a(String... params) {
        // Only the first argument is used, as the URL to fetch.
        String requestUrl = params[0];
        JSONObject embedData = new JSONObject();
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(requestUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
            String response = a(inputStream);
            embedData = a(response);
        } catch (Exception e) {
            Log.w("Server error", e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return embedData;
    }

    private String a(InputStream inputStream) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String stringBuffer;
        String line;
        stringBuffer = "";
        // readLine drops line terminators, so the lines are joined with no newline between them.
        while((line = in.readLine()) != null) {
            stringBuffer += line;
        }

        return stringBuffer;
    }

    private JSONObject a(String htmlResponse) throws JSONException {
        JSONObject embedData = new JSONObject();
        // A missing marker makes the method return null rather than an empty object.
        int indexOfEmbedData = htmlResponse.indexOf("id=\"embed_data");
        if (indexOfEmbedData != -1) {
            String embedDataString = htmlResponse.substring(indexOfEmbedData + "id=\"embed_data".length());
            // The JSON runs from the brace after the first "'{" to the brace of the first "}'"
            // that follows the marker, so for text such as data='{"a":1}' the result is {"a":1}.
            String embedDataJsonString = embedDataString.substring(embedDataString.indexOf("'{") + 1,
                    embedDataString.indexOf("}'") + 1);
            embedData.put("survey_status", new JSONObject(embedDataJsonString));
            embedData.put("html", htmlResponse);

        } else {
            embedData = null;
        }

        return embedData;
    }
}
