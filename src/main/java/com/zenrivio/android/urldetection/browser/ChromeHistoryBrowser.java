package com.zenrivio.android.urldetection.browser;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.browser.ChromeTabTracker;
import com.zenrivio.android.urldetection.browser2.ChromeHistoryURLDetector;
import com.zenrivio.android.urldetection.detector.URLDetector;
import com.zenrivio.android.urldetection.detector.URLDetector.DetectorType;

import java.util.LinkedList;
import java.util.List;

/**
 * History-provider monitoring for this package. It is constructed disabled, so getActiveBrowsers
 * never lists it. start and stop come from HistoryBrowser.
 */
public class ChromeHistoryBrowser extends HistoryBrowser {

    private static final String TAG = "ChromeHistoryBrowser";

    private URLDetector detector3 = null;

    public ChromeHistoryBrowser(Context ctx) {
        super(ctx, "com.android.chrome", false);
    }

    @Override
    public Object getUri(String key) {
        // Registration uses the provider root and queries use its history table. Other keys throw
        // IllegalArgumentException.
        if ("sa.browser.content.registration.uri".equals(key)) {
            return "content://com.android.chrome.browser";
        } else if ("sa.browser.content.query.uri".equals(key)) {
            return "content://com.android.chrome.browser/history";
        } else {
            throw new IllegalArgumentException("Key " + key + " doesn't exist!");
        }
    }

    @Override
    public void clearUrl(String url) {
        // Instead of touching history, records the url as current in the tab tracker.
        ChromeTabTracker.setCurrentUrl(url);
    }

    @Override
    public List<DetectorType> getSupportedTypes() {
        List<DetectorType> result = new LinkedList<DetectorType>();
        if (DetectorType.History.isEnabled(context)) {
            result.add(DetectorType.History);
        }

        return result;
    }

    @Override
    public void removeHistory(String url) {
        // A null or empty url does nothing.
        if (!TextUtils.isEmpty(url)) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "remove chrome history " + url);
            }

            // Deletes rows whose url matches exactly. The url is passed as a bound argument, not
            // spliced into the where clause. Any failure, such as a missing provider or a
            // permission refusal, is logged and swallowed.
            try {
                String where = "url = ?";
                ContentResolver cr = context.getContentResolver();
                Uri uri = Uri.parse((String) getUri("sa.browser.content.query.uri"));
                int rows = cr.delete(uri, where, new String[]{url});

                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "remove chrome history rows " + rows);
                }
            } catch (Exception x) {
                Log2.debug(TAG, "remove chrome history failed", x);
            }
        }
    }

    @Override
    public URLDetector createDetector() {
        // Cached in its own field, so the object survives stop clearing the base detector
        // reference.
        if (detector3 == null) {
            detector3 = new ChromeHistoryURLDetector(context, this);
        }

        return detector3;
    }

    @Override
	public String getPackageName() {
		return "com.android.chrome";
	}
}
