package com.zenrivio.android.gti.report;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.Closeable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers of the rating requests.
 */
public final class IoUtils {
    private IoUtils() {
    }

    public static void closeQuietly(Object o) {
        try {
            if (o instanceof Cursor) {
                ((Cursor) o).close();
            } else if (o instanceof Closeable) {
                ((Closeable) o).close();
            }
        } catch (Exception e) {
        }
    }

    /** The current time as an HTTP date. */
    public static String getDate() {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    /** A URL with a host (a domain name or an IP address), with or without an http(s) scheme. */
    public static boolean isValidUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String u = url.contains("://") ? url : "http://" + url;
        Uri uri = Uri.parse(u);
        String scheme = uri.getScheme();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && !TextUtils.isEmpty(uri.getHost())
                && Patterns.DOMAIN_NAME.matcher(uri.getHost()).matches();
    }
}
