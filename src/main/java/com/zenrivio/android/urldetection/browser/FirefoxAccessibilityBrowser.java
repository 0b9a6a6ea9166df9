package com.zenrivio.android.urldetection.browser;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.urldetection.browser2.FirefoxAccessibilityDetector;
import com.zenrivio.android.urldetection.detector.URLDetector;

public class FirefoxAccessibilityBrowser extends AccessibilityBrowser {

    private URLDetector detector5 = null;

    public FirefoxAccessibilityBrowser(Context ctx) {
        super(ctx, "org.mozilla.firefox");
    }

    @Override
    public void attachPackageExtra(Intent intent) {
        super.attachPackageExtra(intent);
        if (intent != null) {
            int flags = intent.getFlags();
            flags &= ~Intent.FLAG_ACTIVITY_NEW_TASK;
            flags |= Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NO_HISTORY;
            intent.addFlags(flags);
        }
    }

    @Override
    public synchronized URLDetector createDetector() {
        // Synchronized lazy creation, so this instance has only one detector and it survives stop.
        if (detector5 == null) {
            detector5 = new FirefoxAccessibilityDetector(context, this);
        }

        return detector5;
    }

    @Override
	public String getPackageName() {
		return "org.mozilla.firefox";
	}
}
