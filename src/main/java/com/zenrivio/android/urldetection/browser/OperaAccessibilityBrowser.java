package com.zenrivio.android.urldetection.browser;

import android.content.Context;

import com.zenrivio.android.urldetection.browser2.OperaUrlFieldDetector;
import com.zenrivio.android.urldetection.detector.URLDetector;

public class OperaAccessibilityBrowser extends AccessibilityBrowser {

    private URLDetector detector6 = null;

    public OperaAccessibilityBrowser(Context ctx) {
        super(ctx, "com.opera.mini.native");
    }

    @Override
    public synchronized URLDetector createDetector() {
        // Lazily created once per instance. The same object is reused after stop.
        if (detector6 == null) {
            detector6 = new OperaUrlFieldDetector(context, this);
        }

        return detector6;
    }

    /**
     * Matches the package passed to the constructor.
     */
    @Override
    public String getPackageName() {
        return "com.opera.mini.native";
    }
}
