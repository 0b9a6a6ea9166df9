/*
 * File logger that also switches WebView remote debugging with the same flag, on KitKat and later.
 */
package com.quavevex.suite;

import android.content.Context;
import android.os.Build;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.FileLogger;

class WebViewDebugLogger extends FileLogger {
    public WebViewDebugLogger(Context context) {
        super(context);
    }
    
    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        // setWebContentsDebuggingEnabled exists only from API level 19, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Runs on the UI thread, and any exception is swallowed, so file logging is still
            // switched even if the WebView call fails.
            UiThread.runOnUiThread(new Runnable() {
               @Override
                public void run() {
                    try {
                        android.webkit.WebView.setWebContentsDebuggingEnabled(enabled);
                    } catch (Exception e) {
                        /* Do nothing. */
                    }
                }
            });
        }
    }

}
