package com.zenrivio.android.urldetection.browser;

import android.content.Context;

/**
 * Monitors the platform bookmarks provider for this package. It is constructed enabled, so it
 * counts as active when installed.
 */
public class GoogleBrowser extends HistoryBrowser {

	public GoogleBrowser(Context ctx) {
		super(ctx, "com.google.android.browser", true);
	}
}
