package com.zenrivio.android.gti.report2;

import android.content.Context;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.gti.report.RequestTool;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Reports to the rating server a URL that the user chose to visit from the block page.
 */
public final class ReportBuilder {
    private ReportBuilder() {
    }

    /** Sends {"ci": device info, "rpt": {"visit": url}}; returns the HTTP status, or -1 when it could not be sent. */
    public static int submitReport(Context context, String url) {
        HttpURLConnection conn = null;
        try {
            JSONObject body = new JSONObject();
            body.put("ci", RequestTool.buildDeviceInfo(context));
            body.put("rpt", new JSONObject().put("visit", url));
            conn = RequestTool.openConnection(context, body.toString().replace("\\", ""));
            return conn.getResponseCode();
        } catch (Exception e) {
            Log2.debug("ReportBuilder", "submitReport failed", e);
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
