/*
 * Gives the context's package name, and a URI that uses that name as its scheme with an empty
 * scheme-specific part.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.net.Uri;

public class PackageUtils {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static Uri getPackageUri(Context context) {
        return Uri.fromParts(getPackageName(context), "", null);
    }
}
