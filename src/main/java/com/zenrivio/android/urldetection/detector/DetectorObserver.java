package com.zenrivio.android.urldetection.detector;

import com.zenrivio.android.urldetection.browser.BaseBrowser;

/**
 * Told what the browser detectors see: a URL a browser shows, and a browser whose detection
 * changed (its accessibility service turned on or off).
 */
public interface DetectorObserver {
    enum UserMode {
        Unknown,
        Normal,
        Incognito
    }

    void onUrlDetected(String url, BaseBrowser browser, UserMode mode);

    void onBrowserStatusChanged(BaseBrowser browser);
}
