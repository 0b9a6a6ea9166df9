/*
 * Reads a whole asset file and returns it decoded as UTF-8, sizing the buffer from available();
 * any IOException is swallowed and null is returned, which ConfigLoader then saves as the default
 * config.
 */
package com.zenrivio.android.configurations.core.assets;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class AssetReader {
    private static final String className = AssetReader.class.getName();

    public static String readAsset(Context context, String fileName) {
        String result = null;

        try {
            InputStream is = context.getAssets().open(fileName);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            result = new String(buffer, "UTF-8");
        } catch (IOException ex) {
        }

        return result;
    }
}
