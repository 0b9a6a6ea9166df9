package com.zenrivio.android.urldetection.browser;

import android.content.Context;

import com.zenrivio.android.urldetection.browser2.SamsungUrlFieldDetector;
import com.zenrivio.android.urldetection.detector.URLDetector;

public class SamsungAccessibilityBrowser extends AccessibilityBrowser {

    private URLDetector detector7 = null;

    public SamsungAccessibilityBrowser(Context ctx) {
        super(ctx, "com.sec.android.app.sbrowser");
    }

    @Override
    public synchronized URLDetector createDetector() {
        // Lazily created once per instance. The same object is reused after stop.
        if (detector7 == null) {
            detector7 = new SamsungUrlFieldDetector(context, this);
        }
        return detector7;
    }

    /**
     * Matches the package passed to the constructor.
     */
    @Override
	public String getPackageName() {
		return "com.sec.android.app.sbrowser";
	}
}
