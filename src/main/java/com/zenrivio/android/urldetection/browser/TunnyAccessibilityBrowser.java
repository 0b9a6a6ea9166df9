package com.zenrivio.android.urldetection.browser;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.urldetection.browser2.TunnyAccessibilityDetector;
import com.zenrivio.android.urldetection.detector.URLDetector;

public class TunnyAccessibilityBrowser extends AccessibilityBrowser {

    private URLDetector detector4 = null;
	
	public TunnyAccessibilityBrowser(Context ctx) {
        super(ctx, "mobi.mgeek.TunnyBrowser");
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
        if (detector4 == null) {
            detector4 = new TunnyAccessibilityDetector(context, this);
        }
        return detector4;
    }

    @Override
	public String getPackageName() {
		return "mobi.mgeek.TunnyBrowser";
	}
}
