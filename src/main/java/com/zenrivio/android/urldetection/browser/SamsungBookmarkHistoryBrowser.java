package com.zenrivio.android.urldetection.browser;

import android.content.Context;

/**
 * Registers on the bookmarks table but queries the history table. It is constructed disabled, so
 * it is never active.
 */
public class SamsungBookmarkHistoryBrowser extends HistoryBrowser {

    public SamsungBookmarkHistoryBrowser(Context ctx) {
        super(ctx, "com.sec.android.app.sbrowser", false);
    }

    @Override
    public Object getUri(String key) {
        if ("sa.browser.content.registration.uri".equals(key)) {
            return "content://com.sec.android.app.sbrowser.browser/bookmarks";
        } else if ("sa.browser.content.query.uri".equals(key)) {
            return "content://com.sec.android.app.sbrowser.browser/history";
        } else {
            throw new IllegalArgumentException("Key " + key + " doesn't exist!");
        }
    }

}
