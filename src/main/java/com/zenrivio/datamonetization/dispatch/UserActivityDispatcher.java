package com.zenrivio.datamonetization.dispatch;

import android.content.Context;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.datamonetization.storage.RetentionManager;
import com.zenrivio.datamonetization.util.EventEncryptor;
import com.zenrivio.datareport.DataMonetizationSettings;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Uploads the stored events one day at a time, oldest first, to the "upload_url" setting. A day
 * is deleted once the server took it; the first failure stops the run and keeps the rest.
 */
public class UserActivityDispatcher {

    private static final String TAG = UserActivityDispatcher.class.getSimpleName();

    public void sendAllBatches(Context context) {
        RetentionManager retention = new RetentionManager();
        String url = DataMonetizationSettings.getString(context, "upload_url", "");
        ArrayList<byte[]> batch = retention.collectPendingEvents(context);
        while (!batch.isEmpty() && send(url, toJson(batch)) && retention.deleteFirstDay(context)) {
            batch = retention.collectPendingEvents(context);
        }
    }

    private String toJson(ArrayList<byte[]> batch) {
        JSONArray events = new JSONArray();
        for (byte[] stored : batch) {
            byte[] event = EventEncryptor.decryptBase64(new String(stored));
            if (event != null) {
                events.put(new String(event));
            }
        }
        return events.toString();
    }

    private boolean send(String url, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            connection.disconnect();
            return code == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Log2.warn(TAG, "Upload failed", e);
            return false;
        }
    }
}
