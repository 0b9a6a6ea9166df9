package com.zenrivio.android.urldetection.browser;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the fixed list of known browsers. Several entries share a package, and iteration always
 * follows insertion order.
 */
public class BrowserRegistry {

    private static BrowserRegistry instance = null;

    private List<BaseBrowser> browsers = null;

    private BrowserRegistry(Context ctx) {
    }

    /**
     * The context from the first call builds the shared instance. Later ctx arguments are ignored.
     */
    public static synchronized BrowserRegistry getInstance(Context ctx) {
        if (instance == null) {
            instance = new BrowserRegistry(ctx);
            instance.browsers = new ArrayList<BaseBrowser>();
            instance.browsers.add(new StockBrowser(ctx));
            instance.browsers.add(new GoogleBrowser(ctx));
            instance.browsers.add(new FirefoxAccessibilityBrowser(ctx));
            instance.browsers.add(new SamsungAccessibilityBrowser(ctx));
            instance.browsers.add(new OperaAccessibilityBrowser(ctx));
            instance.browsers.add(new TunnyAccessibilityBrowser(ctx));
            instance.browsers.add(new ChromeAccessibilityBrowser(ctx));
            instance.browsers.add(new ChromeHistoryBrowser(ctx));
            instance.browsers.add(new SamsungHistoryBrowser(ctx));
            instance.browsers.add(new SamsungBookmarkHistoryBrowser(ctx));
        }

        return instance;
    }

    /**
     * Builds new browser objects on every call and leaves the shared instance untouched.
     */
    public static synchronized BrowserRegistry createFresh(Context ctx) {
        BrowserRegistry result = new BrowserRegistry(ctx);
        result.browsers = new ArrayList<BaseBrowser>();

        result.browsers.add(new StockBrowser(ctx));
        result.browsers.add(new GoogleBrowser(ctx));
        result.browsers.add(new FirefoxAccessibilityBrowser(ctx));
        result.browsers.add(new SamsungAccessibilityBrowser(ctx));
        result.browsers.add(new OperaAccessibilityBrowser(ctx));
        result.browsers.add(new TunnyAccessibilityBrowser(ctx));
        result.browsers.add(new ChromeAccessibilityBrowser(ctx));
        result.browsers.add(new ChromeHistoryBrowser(ctx));
        result.browsers.add(new SamsungHistoryBrowser(ctx));
        result.browsers.add(new SamsungBookmarkHistoryBrowser(ctx));

        return result;
    }

    /**
     * Returns the live list, not a copy. The lock covers only reading the reference.
     */
    public List<BaseBrowser> getBrowsers() {
        synchronized (BrowserRegistry.class) {
            return this.browsers;
        }
    }

    /**
     * Each isInstalled call scans the package manager, so this makes up to ten full package scans.
     */
    public List<BaseBrowser> getInstalledBrowsers() {
        List<BaseBrowser> result = new ArrayList<BaseBrowser>();
        synchronized (BrowserRegistry.class) {
            for (BaseBrowser browser : this.browsers) {
                if (browser.isInstalled()) {
                    result.add(browser);
                }
            }
        }
        return result;
    }

    /**
     * Only StockBrowser and GoogleBrowser are constructed enabled, so only those two can appear
     * here, and only when installed.
     */
    public List<BaseBrowser> getActiveBrowsers() {
        List<BaseBrowser> result = new ArrayList<BaseBrowser>();
        synchronized (BrowserRegistry.class) {
            for (BaseBrowser browser : this.browsers) {
                if (browser.isEnabled() && browser.isInstalled()) {
                    result.add(browser);
                }
            }
        }
        return result;
    }
}
