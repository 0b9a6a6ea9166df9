package com.zenrivio.android.urldetection.browser;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.urldetection.browser2.HistoryURLDetector;
import com.zenrivio.android.urldetection.detector.URLDetector;
import com.zenrivio.android.urldetection.detector.URLDetector.DetectorType;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

/**
 * Monitors a browser content provider, by default the platform bookmarks URI. Subclasses may point
 * at other providers by overriding getUri.
 */
public class HistoryBrowser extends BaseBrowser {

    private static final String TAG = "HistoryBrowser";

    static Uri bookmarksUri = null;

    static {
        // Read by reflection, so a platform without Browser.BOOKMARKS_URI leaves the field null
        // instead of failing class loading.
        Class<?> browser = null;
        try {
            browser = Class.forName("android.provider.Browser");
            Field field = browser.getField("BOOKMARKS_URI");
            bookmarksUri = (Uri) field.get(null);
        } catch (Exception x) {
            // stays null
            bookmarksUri = null;
        }
    }

    public HistoryBrowser(Context ctx, String packageName, boolean enabled) {
        super(ctx, packageName, enabled);
    }

    @SuppressWarnings("deprecation")
	@Override
    public Object getUri(String key) {
		// Both keys map to the same bookmarks URI. If the field stayed null this throws
		// NullPointerException, and so do hashCode and equals. Subclasses overriding getUri avoid
		// that.
		if ("sa.browser.content.registration.uri".equals(key)) {
            return bookmarksUri.toString();
        } else if ("sa.browser.content.query.uri".equals(key)) {
            return bookmarksUri.toString();
        } else {
            throw new IllegalArgumentException(key + " doesn't exist!");
        }
    }

    @Override
    public void start() {

        // Only the History type starts a detector. monitoring is set before the detector is
        // created and started.
        if (!monitoring) {

            DetectorType type = selectDetectorType();

            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "startMonitor type = " + type);
            }

            if (type != null) {

                if (type == DetectorType.History) {
                    monitoring = true;
                    detector = createDetector();
                    detector.addObserver(observer);
                    detector.start();
                }
            }
        }
    }

    @Override
    public void stop() {

        if (monitoring) {
            if (detector != null) {
                detector.reset();
                detector.stop();
                detector = null;
            }

            monitoring = false;
        }
    }

	@Override
	public List<DetectorType> getSupportedTypes() {
        List<DetectorType> result = new LinkedList<DetectorType>();
        if (DetectorType.History.isEnabled(context)) {
            result.add(DetectorType.History);
        }

        return result;
    }

    @SuppressWarnings("deprecation")
	@Override
	public void removeHistory(String url) {

		if (!TextUtils.isEmpty(url)) {
			ContentResolver resolver = context.getContentResolver();

			Object result = null;

			// Browser.deleteFromHistory is called by reflection, so a platform without it only
			// logs the failure. The result is null for a void method.
			try {
				Class<?> klass = Browser.class;
				Class<?>[] paramTypes = new Class<?>[]{ContentResolver.class, String.class};
				Method method = klass.getDeclaredMethod("deleteFromHistory",
						paramTypes);
				result = method.invoke(null, resolver, url);

				if (Log2.isLoggable(TAG, Log.DEBUG)) {
					Log2.debug(TAG, "remove history result " + (result != null ? result.toString() : "null"));
				}
			} catch (Exception x) {
				Log2.debug(TAG, "remove history failed", x);
			}
		}
	}

    @Override
    public URLDetector createDetector() {
        // Uses the base field, which stop clears, so every start after a stop builds a new
        // detector.
        if (detector == null) {
            detector = new HistoryURLDetector(context, this);
        }

        return detector;
    }
}
