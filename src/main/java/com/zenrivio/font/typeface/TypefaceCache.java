/*
 * Loads the app's two font files from assets on first request and keeps them in a static map keyed
 * by file name, so every view asking for the same style shares one Typeface.
 */
package com.zenrivio.font.typeface;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;

import java.util.HashMap;

public class TypefaceCache {

    private static HashMap<String, Typeface> typefaces;

    static {
        typefaces = new HashMap<String, Typeface>();
    }

    private static String getFontFileName(int style) {
        String result;

        // Only BOLD picks the bold file; NORMAL and every other style, including ITALIC and
        // BOLD_ITALIC, fall through default to the regular file.
        switch (style) {
        default:
        case Typeface.NORMAL:
            result = "Telefonica-Regular.ttf";
            break;

        case Typeface.BOLD:
            result = "Telefonica-Bold.ttf";
            break;
        }

        return (result);
    }

    public static Typeface getTypeface(Context context, int fontStyle) {
        String fileName = getFontFileName(fontStyle);
        Typeface result = typefaces.get(fileName);

        if (result == null) {
            try {
                result = Typeface.createFromAsset(context.getAssets(), fileName);
                typefaces.put(fileName, result);
            } catch (Exception e) {
                // A failed load returns null and caches nothing, so the next call tries the asset
                // again.
                result = null;
            }
        }

        return (result);
    }

    public static void applyMargins(ViewGroup.LayoutParams params, int size) {
        // Sets all four margins to size only for margin-capable params; other params, including
        // null, are left untouched.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams)params).setMargins(size, size, size, size);
        }
    }
}
