package com.zenrivio.android.config;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Simple helper class for copying assets into files.
 */
public class AssetFileCopier {
    /**
     * Copies the specified asset to the specified file.
     * @param context The application context to get the assets via {@link Context#getAssets()}.
     * @param assetPath The file name suitable for {@link android.content.res.AssetManager#open(String)}.
     * @param outFile The output file where the asset should be copied to.
     * @return True if all arguments were given, false otherwise.
     * @throws IOException If reading the asset or writing the file fails.
     */
    public static boolean copyAsset(Context context, String assetPath, File outFile) throws IOException {
        // Stays false only when an argument is null. Read or write failures are thrown instead.
        boolean result = false;

        if (context != null && assetPath != null && outFile != null) {
            BufferedInputStream inStream = null;
            FileOutputStream outStream = null;

            try {
                result = true;
                inStream = new BufferedInputStream(context.getAssets().open(assetPath), 8192);
                outStream = new FileOutputStream(outFile);

                byte [] copyBuffer = new byte[8192];
                int bytesRead;

                // read returns -1 at end of stream, which ends the loop.
                while ((bytesRead = inStream.read(copyBuffer)) > 0) {
                    outStream.write(copyBuffer, 0, bytesRead);
                }
            } finally {
                // Errors on close are ignored so they cannot hide an exception from the copy.
                try {
                    if (outStream != null)
                        outStream.close();
                    if (inStream != null)
                        inStream.close();
                } catch (Exception e) { }
            }
        }

        return result;
    }
}
