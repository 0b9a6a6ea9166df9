/*
 * Launches browser activities through intents, aimed either at a given BaseBrowser or, when none
 * is given, at the package name "com.android.browser". Each public open method builds a VIEW
 * intent from the package's launch intent and passes it to startBrowserIntent, which adds
 * FLAG_ACTIVITY_NEW_TASK and the browser's package extra before starting it. The class also
 * reports whether browsing counts as restricted on this device and copies a bundled asset into a
 * file.
 */
package com.zenrivio.android.browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.urldetection.browser.BaseBrowser;
import com.zenrivio.android.urldetection.browser.BrowserRegistry;
import com.zenrivio.monitor.MMSAccessibilityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;

public class BrowserUtils {

    public BrowserUtils() {
    }

    /**
     * The new-task flag lets the intent be started from any Context, not only an Activity. The
     * package extra is attached only when the first browser BrowserRegistry reports matches
     * browserPackage, so an empty registry returns the intent with just the flag added.
     */
    private static Intent applyBrowserForPackage(Intent intent, Context context, String browserPackage) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Iterator<BaseBrowser> i = BrowserRegistry.getInstance(context).getInstalledBrowsers().iterator();

        // Only the first installed browser is checked
        if (i.hasNext()) {
            BaseBrowser browser2 = i.next();
            if (browser2.getPackageName().equals(browserPackage)) {
                browser2.attachPackageExtra(intent);
            }
        }

        return intent;
    }

    /**
     * Unlike applyBrowserForPackage, this variant skips the registry and always lets the given
     * browser attach its package extra.
     */
    private static Intent applyBrowserTarget(Intent intent, BaseBrowser browser) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        browser.attachPackageExtra(intent);

        return intent;
    }

    /**
     * A null browser falls back to matching the registry against "com.android.browser", so callers
     * may pass null to mean the default browser.
     */
    public static void startBrowserIntent(Context context, Intent intent, BaseBrowser browser) {
        if (browser != null) {
            context.startActivity(applyBrowserTarget(intent, browser));
        } else {
            context.startActivity(applyBrowserForPackage(intent, context, "com.android.browser"));
        }
    }

    public static void openBrowser(Context context, BaseBrowser browser) {
        String pkg;
        if (browser != null) {
            pkg = browser.getPackageName();
        } else {
            pkg = "com.android.browser";
        }

        // getLaunchIntentForPackage returns null when the package has no launch activity or is not
        // installed, so the method silently does nothing in that case.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent != null) {
            intent.setAction("android.intent.action.VIEW");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            startBrowserIntent(context, intent, browser);
        }
    }

    /**
     * Same flow as openBrowser, but the intent carries the parsed uri as its data and no default
     * category is added.
     */
    public static void openBrowserUri(Context context, BaseBrowser browser, String uri) {
        String pkg;
        if (browser != null) {
            pkg = browser.getPackageName();
        } else {
            pkg = "com.android.browser";
        }

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent != null) {
            intent.setAction("android.intent.action.VIEW");
            intent.setData(Uri.parse(uri));

            startBrowserIntent(context, intent, browser);
        }
    }

    /**
     * Builds the same intent as openBrowserUri, step for step.
     */
    public static void openBrowserWithUrl(Context context, BaseBrowser browser, String uri) {
        String pkg;
        if (browser != null) {
            pkg = browser.getPackageName();
        } else {
            pkg = "com.android.browser";
        }

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent != null) {
            intent.setAction("android.intent.action.VIEW");
            intent.setData(Uri.parse(uri));

            startBrowserIntent(context, intent, browser);
        }
    }

    /**
     * Restricted means API level 23 or higher (SDK_INT above 22) while the accessibility service
     * reported by MMSAccessibilityManager is off; below API 23 the result is always false.
     */
    public static boolean isBrowserRestricted(Context context) {
        boolean accessEnabled = MMSAccessibilityManager.getInstance(context).isEnabled();
        return Build.VERSION.SDK_INT > 22 && !accessEnabled;
    }

    /**
     * Returns false on any exception from opening, reading or writing, and destFile may then hold
     * a partial copy.
     */
    @SuppressWarnings("resource")
    public static boolean copyAsset(Context context, String source, File destFile) {
        boolean status = true;
        InputStream is = null;
        FileOutputStream fos = null;

        try {
            is = context.getAssets().open(source);
            fos = new FileOutputStream(destFile);
            // Copies in 8 KB chunks, so a 20 KB asset takes three reads of 8192, 8192 and 4096
            // bytes.
            byte[] tmpbuf = new byte[8 * 1024];
            int n = -1;
            while ((n = is.read(tmpbuf)) > 0) {
                fos.write(tmpbuf, 0, n);
            }
        } catch (Exception e) {
            if (Log2.isLoggable("Utils", Log.ERROR)) {
                SiteAdvisorLog.logWarning("Unable to extract asset: " + source + " Asset file: " + destFile.getAbsolutePath(),
                        e);
            }

            // The asset file is not properly available, so mark status as failed.
            status = false;
        } finally {
            // Each stream is closed in its own try, so a failed close of the output still lets the
            // input close, and close errors never change the returned status.
            if (fos != null) {
                try { fos.close(); }
                catch (Exception e) { }
            }
            if (is != null) {
                try { is.close(); }
                catch (Exception e) { }
            }
        }

        return status;
    }

}
