package com.zenrivio.android.urldetection.browser;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.urldetection.detector.URLDetector.DetectorType;
import com.zenrivio.monitor.MMSAccessibilityManager;
import com.zenrivio.monitor.MMSAccessibilityService;

import java.util.LinkedList;
import java.util.List;

/**
 * Base for browsers watched through the accessibility service instead of a content provider. It is
 * constructed with enabled=false, so getActiveBrowsers never lists these.
 */
public abstract class AccessibilityBrowser extends BaseBrowser {

    private static final String TAG = "AccessibilityBrowser";

    /**
     * Registered in start and removed in stop. Events are ignored here. Only status changes
     * matter: enabling restarts monitoring, disabling stops it, and the observer is told either
     * way.
     */
    protected MMSAccessibilityService.AccessibilityListener accessibilityListener = new MMSAccessibilityService.AccessibilityListener() {

        @Override
        public void onAccessibilityEventReceived(AccessibilityEvent event) {
        }

        @Override
        public void onAccessibilityServiceStatusChanged(boolean enable) {
            if (enable) {
                start();
            } else {
                stop();
            }

            if (observer != null) {
                observer.onBrowserStatusChanged(AccessibilityBrowser.this);
            }
        }
    };

    public AccessibilityBrowser(Context ctx, String packageName) {
        super(ctx, packageName, false);
    }

    @Override
    public Object getUri(String key) {
        // Both known keys give an empty string because no content provider backs these browsers.
        // Any other key throws IllegalArgumentException.
        if ("sa.browser.content.query.uri".equals(key) ||
                "sa.browser.content.registration.uri".equals(key)) {
            return "";
        } else {
            throw new IllegalArgumentException("Key " + key + " doesn't exist!");
        }
    }

    @Override
    public synchronized void start() {

        Log2.debug(TAG, "startMonitor");

        if (!monitoring) {

            // The listener is added before a detector type is chosen, so it stays registered even
            // when start finds no type. A later service-enable event then retries start.
            MMSAccessibilityManager.getInstance(context)
                    .addListener(accessibilityListener);

            DetectorType type = selectDetectorType();

            Log2.debug(TAG, "startMonitor type = " + type);

            if (type != null) {

                if (type == DetectorType.Accessibility) {
                    // createDetector returns the subclass's cached instance, so repeated
                    // start/stop cycles reuse one detector object.
                    detector = createDetector();
                }

                detector.addObserver(observer);
                detector.start();
                monitoring = true;
            }
        }
    }

    @Override
    public synchronized void stop() {
        if (monitoring) {
            if (detector != null) {
                // Only the base reference is cleared. The subclass keeps its cached detector, and
                // the next start gets that same object back.
                detector.reset();
                detector.stop();
                detector = null;
            }
            monitoring = false;

            MMSAccessibilityManager.getInstance(context)
                    .removeListener(accessibilityListener);
        }
    }

	@Override
	public void clearUrl(String url) {
	}

    @Override
    public List<DetectorType> getSupportedTypes() {
        // An empty list makes selectDetectorType return null, and start then does nothing.
        List<DetectorType> result = new LinkedList<DetectorType>();
        if (DetectorType.Accessibility.isEnabled(context)) {
            result.add(DetectorType.Accessibility);
        }

        return result;
    }

    @Override
    public void removeHistory(String url) {
    }
}
