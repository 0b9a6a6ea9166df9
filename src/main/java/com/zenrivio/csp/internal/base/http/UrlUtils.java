package com.zenrivio.csp.internal.base.http;

import android.content.Context;

import com.zenrivio.csp.internal.base.app.PackageNameProvider;

/**
 * The Class UrlUtils.
 */
public class UrlUtils {
    private static final String logTag = UrlUtils.class.getSimpleName();

    /**
     * Builds the url.
     * 
     * @param ctx the ctx
     * @param urlTemplate the url template
     * @return the string
     */
    public static String buildUrl(Context ctx, String urlTemplate) {
        // find out what the package is, before we create any threads
        PackageNameProvider packageProvider = new PackageNameProvider(ctx);
        String packageName = packageProvider.getPackageName();
        // fetch the top level domain
        String org = null;
        String r = packageName;
        // A package name of exactly "." leaves r as "." and falls through to org "com".
        if (packageName.compareTo(".") != 0) {
            // Example: "com.example.app" gives r ".com." and org "example".
            String[] s = packageName.split("\\.");
            if (s.length > 1) {
                r = "." + s[0] + ".";
                org = s[1];
            } else {
                // okay... this will not work. but we are past the end of the world here anyway...
                r = "." + packageName + ".";
                org = "com";
            }
        }
        if (org == null || org.isEmpty()) {
            // this should not happen. but, recover...
            org = "com"; // this always works
        }
        String url = String.format(urlTemplate, r, org);
        return url;
    }

    public static String normalizeBaseUrl(String baseurl) {
        String strBaseUrl = null;

        // null becomes "", while "null" in any case and "" are returned unchanged.
        if (baseurl == null) {
            strBaseUrl = "";
        } else if (baseurl.compareToIgnoreCase("null") == 0 || baseurl.isEmpty()) {
            strBaseUrl = baseurl;
        } else {
            StringBuffer baseUrl1 = new StringBuffer();
            int index1 = baseurl.indexOf("(");
            if (index1 != -1) {
                baseUrl1.append(baseurl.substring(0, index1));
            } else {
                baseUrl1.append(baseurl);
            }
            strBaseUrl = baseUrl1.toString();
            char lastCharacter = strBaseUrl.charAt(strBaseUrl.length() - 1);

            if (lastCharacter != '/') {
                strBaseUrl = strBaseUrl + "/";
            }

        }
        return strBaseUrl;
    }

}
