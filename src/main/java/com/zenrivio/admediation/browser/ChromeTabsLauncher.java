/*
 * Opens ad URLs in a Custom Tab, preferring the com.android.chrome package when it is enabled. The
 * constructor binds to that package's Custom Tabs service, and the connection callback stores the
 * client, warms it up and opens a session. The same bind call also builds the shared
 * customTabsIntent, which openUrl reuses through getOrCreateIntent, so any flags or package set on
 * it carry over to every later launch.
 */
package com.zenrivio.admediation.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;

import com.zenrivio.admediation.utils.AdUtils;

public class ChromeTabsLauncher {

    private final Context context;
    private CustomTabsClient tabsClient;
    private CustomTabsSession tabsSession;
    /**
     * Built once in bindCustomTabsService with FLAG_ACTIVITY_NO_HISTORY; getOrCreateIntent returns
     * this instance whenever it is non-null.
     */
    public CustomTabsIntent customTabsIntent;

    public ChromeTabsLauncher(Context context) {
        this.context = context;
        bindCustomTabsService();
    }

    public void bindCustomTabsService() {
        CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                // Runs asynchronously after bindCustomTabsService returns, so tabsClient and
                // tabsSession stay null until then, and stay null if the bind fails.
                tabsClient = client;
                tabsClient.warmup(0);
                tabsSession = tabsClient.newSession(null);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                tabsClient = null;
            }
        };
        CustomTabsClient.bindCustomTabsService(context, "com.android.chrome", connection);

        customTabsIntent = getOrCreateIntent();
        customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    }

    /**
     * The context is cast to Activity, so callers must pass one. A null or empty URL does nothing,
     * and an ActivityNotFoundException from the launch is swallowed.
     */
    public void openUrl(Context context, String adUrl) {
        try {
            if (adUrl != null && !adUrl.equals("")) {
                if (isChromeInstalled(context)) {
                    getOrCreateIntent().intent.setPackage("com.android.chrome");
                }
                getOrCreateIntent().launchUrl((Activity)context, Uri.parse(adUrl));
            }
        } catch (ActivityNotFoundException ignore) {

        }
    }

    public boolean isChromeInstalled(Context context) {
        return AdUtils.isPackageEnabled("com.android.chrome", context.getPackageManager());
    }

    public CustomTabsIntent getOrCreateIntent() {
        return customTabsIntent != null ? customTabsIntent : buildIntent();
    }

    public CustomTabsIntent buildIntent() {
        return new CustomTabsIntent.Builder(this.tabsSession).setShowTitle(true).build();
    }

}
