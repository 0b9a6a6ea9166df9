package com.zenrivio.android.urldetection.browser;

import android.content.Context;

import com.zenrivio.android.urldetection.browser2.ChromeAccessibilityDetector;
import com.zenrivio.android.urldetection.detector.URLDetector;

public class ChromeAccessibilityBrowser extends AccessibilityBrowser {

    private URLDetector detector2 = null;

    public ChromeAccessibilityBrowser(Context ctx) {
        super(ctx, "com.android.chrome");
    }

    /**
     * Lazily created once. The same instance is returned even after stop clears the base detector
     * reference.
     */
    @Override
    public URLDetector createDetector() {
        if (detector2 == null) {
            detector2 = new ChromeAccessibilityDetector(context, this);
        }

        return detector2;
    }

    @Override
	public String getPackageName() {
		return "com.android.chrome";
	}
}
