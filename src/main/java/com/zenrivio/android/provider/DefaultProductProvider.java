/*
 * Supplies app facts. A string resource for the key wins; otherwise name, ver and culture come
 * from the app label, the installed package's versionName and the current configuration locale,
 * and other keys return the caller's default.
 */
package com.zenrivio.android.provider;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.text.TextUtils;

import com.zenrivio.android.diagnostics.Log2;

import java.util.Locale;

public class DefaultProductProvider extends ContextualProvider {

    public DefaultProductProvider(Context context) {
        super(context);
    }

    @Override
    public String getProviderName() {
        return "provider.product";
    }

    @Override
    public String getOrDefault(String key, String def) {
        String val = super.getResourceString(key);

        if (val != null) {
            def = val;
        }
        else
        {
            switch (key)
            {
                case "name":
                    def = getAppName();
                    break;
                case "ver":
                    def = getAppVersion();
                    break;
                case "culture":
                    def = getLocale();
                    break;
            }
        }

        return def;
    }

    protected String getAppName() {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        return applicationInfo.loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Looks up this app's own package; if the lookup throws, the warning is logged and "" is
     * returned instead of the default passed to getOrDefault.
     */
    protected String getAppVersion() {
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception ex) {
            Log2.warn("DefaultProductProvider", "getProductVersion", ex);

        }
        return version;
    }

    /**
     * Builds a language tag from the configuration locale: language "en" with country "US" gives
     * "en-US", and an empty country leaves just "en".
     */
    protected String getLocale() {
        Resources resources = context.getResources();
        Locale locale = resources.getConfiguration().locale;
        String lang = locale.getLanguage();
        String country = locale.getCountry();

        if (!TextUtils.isEmpty(country)) {
            lang = lang + "-" + country;
        }

        return lang;
    }

}
