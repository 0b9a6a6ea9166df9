package com.zenrivio.android.urldetection.browser;

import android.content.Context;

/**
 * Both keys give the history table URI. It is constructed disabled, so it is never active.
 */
public class SamsungHistoryBrowser extends HistoryBrowser {

    public SamsungHistoryBrowser(Context ctx) {
        super(ctx, "com.sec.android.app.sbrowser", false);
    }

    @Override
    public Object getUri(String key) {
        if ("sa.browser.content.registration.uri".equals(key) ||
                "sa.browser.content.query.uri".equals(key)) {
            return "content://com.sec.android.app.sbrowser.browser/history";
        } else {
            throw new IllegalArgumentException("Key " + key + " doesn't exist!");
        }
    }
}
