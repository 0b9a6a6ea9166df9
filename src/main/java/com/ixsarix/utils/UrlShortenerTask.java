package com.ixsarix.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.network.NetworkManagerDelegate;
import com.ixsarix.commands.CommandDispatcher;
import com.ixsarix.dataStorage.AppConfigStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class UrlShortenerTask extends AsyncTask {

    private static Context appContext = null;
    private String longUrl = null;
    private String subject = "";
    private String messageFormat = "";

    public UrlShortenerTask(Context context, String longUrlToShorten, String emailSubject,
            String shortenedUrlFormat) {
        Log2.debug("testurl", "testurl call ----- in const------------ ");
        appContext = context.getApplicationContext();
        this.longUrl = longUrlToShorten;
        this.subject = emailSubject;
        this.messageFormat = shortenedUrlFormat;
    }

    protected String shortenUrl(String... arg0) {
        if (this.longUrl == null) {
            if (Log2.isLoggable("UrlShortnerTaskUtil", Log.DEBUG)) {
                Log2.debug("testurl", "testurl call ----- in null------------ " + this.longUrl);
            }
            return longUrl; // fall back is to use long url in the same format.
        }

        try {
            if (Log2.isLoggable("UrlShortnerTaskUtil", Log.DEBUG)) {
                Log2.debug("UrlShortnerTaskUtil", "----begin" + this.longUrl);
            }
            final String SHORTEN_URL_TEMPLATE =
                    "http://shortener.example/api/shorten?input_url={0}&format=text";

            String shortenUrl = StringFormatter.format(SHORTEN_URL_TEMPLATE, new String[] {
                URLEncoder.encode(this.longUrl, "UTF-8")
            });
            URL url = new URL(shortenUrl);

            NetworkManagerDelegate networkDelegate = new NetworkManagerDelegate(appContext);
            HttpURLConnection conn = networkDelegate.openConnection2(url);

            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");

            // Get the response
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = rd.readLine()) != null) {
                sb.append(line + '\n');
            }
            conn.disconnect();
            String feedText = sb.toString();
            if (Log2.isLoggable("UrlShortnerTaskUtil", Log.DEBUG)) {
                Log2.debug("UrlShortnerTaskUtil", "----tracer" + feedText);
            }

            return feedText;

        } catch (MalformedURLException e) {
            Log2.warn("UrlShortnerTaskUtil", "Exception", e);

        } catch (IOException e) {
            Log2.warn("UrlShortnerTaskUtil", "Exception", e);
        }
        return longUrl;
    }

    protected void handleShortenedUrl(String result) {
        Log2.debug("UrlShortnerTaskUtil", "-- on postexecute");
        if (Log2.isLoggable("UrlShortnerTaskUtil", Log.DEBUG)) {
            Log2.debug("UrlShortnerTaskUtil", "Shortened URL feed:" + result);
            Log2.debug("UrlShortnerTaskUtil", "Long URL:" + longUrl);
        }
        CommandDispatcher.sendSms(
                StringFormatter.format(messageFormat, new String[] {
                    result
                }), subject, appContext, false);
        AppConfigStore.getInstance(appContext).setTrackLocationLastTime(System.currentTimeMillis());
    }

    @Override
    protected Object doInBackground(Object... params) {
        return shortenUrl((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleShortenedUrl((String) result);
    }
}
