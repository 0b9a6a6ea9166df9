package com.zenrivio.product;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;

/**
 * The product's properties ("product_name", "product_verName", "provisioning_id", ...): the
 * resource of that name (string, bool or integer), else what the installed package tells.
 */
public final class ProductInfo {
    private ProductInfo() {
    }

    private static int resourceId(Context context, String key, String type) {
        return context.getResources().getIdentifier(key, type, context.getPackageName());
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getString(Context context, String key) {
        Resources res = context.getResources();
        int id = resourceId(context, key, "string");
        if (id != 0) {
            return res.getString(id);
        }
        id = resourceId(context, key, "integer");
        if (id != 0) {
            return Integer.toString(res.getInteger(id));
        }
        id = resourceId(context, key, "bool");
        if (id != 0) {
            return Boolean.toString(res.getBoolean(id));
        }
        PackageInfo info;
        switch (key) {
            case "product_name":
                return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            case "product_verName":
            case "product_fullVersion":
                info = packageInfo(context);
                return info != null && info.versionName != null ? info.versionName : "";
            case "product_verCode":
                info = packageInfo(context);
                return info != null ? Integer.toString(info.versionCode) : "0";
            default:
                return "";
        }
    }

    /** The product name under the given key, as the notifications show it. */
    public static String registerProductName(Context context, String key) {
        return getString(context, key);
    }

    public static String getValue(Context context, String key) {
        return getString(context, key);
    }

    public static String getProperty(Context context, String key) {
        return getString(context, key);
    }

    public static String getConfigString(Context context, String key) {
        return getString(context, key);
    }

    public static boolean getBoolean(Context context, String key) {
        return Boolean.parseBoolean(getString(context, key));
    }

    public static int getInt(Context context, String key) {
        try {
            return Integer.parseInt(getString(context, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
