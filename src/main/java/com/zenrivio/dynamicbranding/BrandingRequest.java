package com.zenrivio.dynamicbranding;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

/**
 * One branding download: a GET to the first of the given URLs (separated by ',' or ';') that
 * answers, with the request's headers and parameters; the answer is a zip archive that is
 * unpacked into the download folder. {@link #execute()} returns 0 on success, 1 when no URL is
 * given, 2 for content that is no archive, 3 when the folder cannot be written, 4 for another
 * server error, 5 when the server has no branding for this device (404), 8 when no server answers.
 */
class BrandingRequest {
    private static final String TAG = "BrandingRequest";

    protected final Context context;
    /** The folder the content is unpacked into. */
    protected final String directory;
    private final String urls;
    private final String bid;
    private final String pk;
    private final boolean clearDirectory;
    private final boolean sendDeviceHeaders;

    BrandingRequest(final Context context, final String urls, final String bid, final String directory,
            final String pk, final boolean clearDirectory, final boolean sendDeviceHeaders) {
        this.context = context.getApplicationContext();
        this.urls = urls;
        this.bid = bid;
        this.directory = directory;
        this.pk = pk;
        this.clearDirectory = clearDirectory;
        this.sendDeviceHeaders = sendDeviceHeaders;
    }

    protected void addHeaders(final Map<String, String> headers) {
        if (sendDeviceHeaders) {
            headers.put("Accept-Language", java.util.Locale.getDefault().toString());
        }
    }

    protected void addParams(final Map<String, Object> params) {
        if (!TextUtils.isEmpty(bid)) {
            params.put("bid", bid);
        }
        if (!TextUtils.isEmpty(pk)) {
            params.put("pk", pk);
        }
    }

    /** Unpacks the answer into the folder; returns the result code. */
    protected int processResponse(final HttpURLConnection conn) throws IOException {
        final int status = conn.getResponseCode();
        if (status == HttpURLConnection.HTTP_NOT_FOUND) {
            return 5;
        }
        if (status != HttpURLConnection.HTTP_OK) {
            return 4;
        }
        final File dir = new File(directory);
        if (clearDirectory) {
            FileUtils.deleteRecursively(dir);
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return 3;
        }
        final InputStream in = conn.getInputStream();
        try {
            final ZipInputStream zip = new ZipInputStream(in);
            FileUtils.unzipStream(zip, directory);
            return (dir.list() != null && dir.list().length > 0) ? 0 : 2;
        } finally {
            in.close();
        }
    }

    public int execute() {
        if (TextUtils.isEmpty(urls)) {
            return 1;
        }
        final Map<String, String> headers = new HashMap<String, String>();
        final Map<String, Object> params = new HashMap<String, Object>();
        addHeaders(headers);
        addParams(params);

        int result = 8;
        for (final String url : urls.split("[,;]")) {
            if (TextUtils.isEmpty(url.trim())) {
                continue;
            }
            final Uri.Builder builder = Uri.parse(url.trim()).buildUpon();
            for (final Map.Entry<String, Object> param : params.entrySet()) {
                builder.appendQueryParameter(param.getKey(), String.valueOf(param.getValue()));
            }
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(60000);
                for (final Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
                result = processResponse(conn);
                break;
            } catch (final IOException e) {
                Log2.warn(TAG, "execute(" + url + ")", e);
                result = 8;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return result;
    }
}
