package com.zenrivio.android.urldetection.browser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.urldetection.detector.DetectorObserver;
import com.zenrivio.android.urldetection.detector.URLDetector;
import com.zenrivio.android.urldetection.detector.URLDetector.DetectorType;

import java.util.List;

/**
 * Shared state of a monitored browser. Subclasses supply the content URIs, the detector, the
 * supported types and how history is removed.
 */
abstract public class BaseBrowser {

    private static final String TAG = "Browser";

    final protected String packageName;
    final protected boolean enabled;

    protected Context context = null;
    protected DetectorObserver observer = null;
    protected boolean monitoring = false;
    protected URLDetector detector = null;

    public BaseBrowser(Context ctx, String packageName, boolean enabled) {
        // Keeps the application context, since browsers are held by a static registry.
        context = ctx.getApplicationContext();
        this.packageName = packageName;
        this.enabled = enabled;
    }

    abstract public Object getUri(String key);

    abstract public void start();

    public void attachPackageExtra(Intent intent) {
        // A null intent is ignored. Otherwise the intent is tagged with this browser's package as
        // its application id.
        if (intent != null) {
            intent.putExtra("com.android.browser.application_id", packageName);
        }
    }

    public void setObserver(DetectorObserver o) {
        observer = o;
    }

    abstract public void stop();

    public void clearUrl(String url) {
    }

    abstract public List<DetectorType> getSupportedTypes();

    abstract public void removeHistory(String url);

    abstract public URLDetector createDetector();

    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;

        if (this == o) {
            result = true;
        } else if ((o == null) || (o.getClass() != this.getClass())) {
            result = false;
        } else {
            BaseBrowser that = (BaseBrowser) o;
            if (this.hashCode() != that.hashCode()) {
                result = false;
            }
		}

        return result;
    }

    public boolean isEnabled() {
        return enabled;
    }

	public void clearObserver() {
        observer = null;
    }

    /**
     * Picks the supported type with the highest priority, and ties keep the earlier one. Example:
     * priorities [2, 5, 5] give the first 5. Returns null when the package isn't installed or no
     * type is supported.
     */
    protected DetectorType selectDetectorType() {
        DetectorType result = null;
        if (isInstalled()) {
            List<DetectorType> types = getSupportedTypes();
            if (types != null && types.size() > 0) {
                result = types.get(0);
                for (DetectorType t : types) {
                    result = (t.getPriority() <= result.getPriority()) ? result : t;
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Both URI keys must be accepted by getUri, or this throws. Example: true +
        // "com.android.browser" + the two URI hashes, all joined into one string.
        StringBuilder sb = new StringBuilder();

        sb.append(enabled)
                .append(packageName);

        Object obj = getUri("sa.browser.content.query.uri");
        if (obj != null) {
            sb.append(obj.hashCode());
        }

        obj = getUri("sa.browser.content.registration.uri");
        if (obj != null) {
            sb.append(obj.hashCode());
        }

        return sb.toString().hashCode();
    }

    /**
     * A null or empty package name gives false. Otherwise every installed package is scanned,
     * matching case-insensitively.
     */
    protected boolean isInstalled() {
        boolean installed = false;
		if (!TextUtils.isEmpty(packageName)) {
			final PackageManager pkgManager = context
					.getPackageManager();

			List<PackageInfo> packages = pkgManager
					.getInstalledPackages(0);

			for (PackageInfo info : packages) {
				if (info.packageName.equalsIgnoreCase(packageName)) {

					Log2.debug(TAG, "info.packageName = " + info.packageName);

					installed = true;
					break;
				}
			}
		}

		return installed;
	}
}
