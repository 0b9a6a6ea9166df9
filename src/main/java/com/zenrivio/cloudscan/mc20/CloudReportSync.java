package com.zenrivio.cloudscan.mc20;

import android.content.Context;

import com.google.gson.Gson;
import com.zenrivio.android.diagnostics.Log2;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Sends the waiting action reports to the report server as JSON; they are kept until it answers
 * 200.
 */
final class CloudReportSync {
    static void sync(Context context) {
        ActionReportSender store = ActionReportSender.getInstance(context);
        List<ActionReport> reports = store.getActionReports();
        CloudScanManager.StringPair server = SettingsProvider.getSettings(context).getReportServerConfig();
        if (reports.isEmpty() || server.first == null) {
            return;
        }
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(server.first).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("X-Report-Type", "action");
            if (server.second != null) {
                c.setRequestProperty("X-MAC-Key", server.second);
            }
            OutputStream out = c.getOutputStream();
            out.write(new Gson().toJson(reports).getBytes("UTF-8"));
            out.close();
            if (c.getResponseCode() == 200) {
                store.clearActionReports();
            }
        } catch (Exception e) {
            Log2.debug("CloudReportSync", "sync failed", e);
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }
}
