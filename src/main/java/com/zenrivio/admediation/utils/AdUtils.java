/*
 * Helpers for the ad mediation code: unit conversion, weighted and uniform random picks, network
 * and package checks, locale strings, zip extraction and native ad layout. saveObject and
 * loadObject share one storage scheme: a key is used as a file name in the app's private files
 * directory, and the file holds one Java-serialized object. loadSourceWeights builds a map from
 * config JSON that pickWeightedKey can draw from. layoutNativeAdWhenDrawn defers layoutNativeAd
 * until the view tree has been measured, because the layout math needs the container's measured
 * width.
 */
package com.zenrivio.admediation.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.zenrivio.admediation.dataManager.DiscoverypageData;
import com.zenrivio.android.configurations.core.ConfigurationRegistry;
import com.zenrivio.android.diagnostics.Log2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Miscellaneous methods for ads
 */
public class AdUtils {

    private static final String TAG = AdUtils.class.getSimpleName();

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp      A value in dp (density independent pixels) unit. Which we need to convert into
     *                pixels
     * @param context Context to get resources and device specific display metrics
     * @return An int value to represent px equivalent to dp depending on device density
     */
    public static int dpToPx(int dp, Context context) {
        // The factor is xdpi divided by DENSITY_DEFAULT (160), so on a screen with xdpi 320 a
        // value of 10 dp becomes round(10 * 2.0) = 20 px.
        return Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * get an index value [0, list.size())
     */
    public static int randomIndex(ArrayList<DiscoverypageData> list) {
        // Random.nextInt throws IllegalArgumentException for a bound of 0, so the list must not be
        // empty.
        Random random = new Random();
        return random.nextInt(list.size());
    }

    /**
     * reads a config value by key
     */
    private static String getConfigValue(String configKey) {
        return ConfigurationRegistry.getConfigLoader().getString(configKey);
    }

    /**
     * get random key with respect to the weight
     */
    public static String pickWeightedKey(Map<String, Integer> weightMap) {
        // Each key's chance is its weight divided by the sum of all weights; the first pass
        // computes that sum.
        double total = 0;
        for (String keyVal : weightMap.keySet()) {
            total = total + weightMap.get(keyVal);
        }
        // r falls in [0, total) and each weight is subtracted in iteration order until r drops to
        // zero or below. With weights a=1 and b=3 visited in that order and r=2.5, a leaves 1.5
        // and b leaves -1.5, so b is returned. HashMap order is unspecified, but each key still
        // covers a slice the size of its weight.
        double r = Math.random() * total;
        for (String key : weightMap.keySet()) {
            r = r - weightMap.get(key);
            if (r <= 0) {
                return key;
            }
        }
        // Reached when the map is empty, since total and r are then 0 and the loop has nothing to
        // visit.
        return "";
    }


    /**
     * read weighted data to a map
     */
    public static HashMap<String, Integer> loadSourceWeights(Context context, String renderKey) {
        // The config value under renderKey is expected to be a JSON object whose "sources" array
        // holds objects with an "id" and a "weight". A weight given as a JSON number also works,
        // because getString returns its text for parseInt.
        String remoteConfs = getConfigValue(renderKey);
        HashMap<String, Integer> weightedAdMap = new HashMap<>();
        if (!TextUtils.isEmpty(renderKey)) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(remoteConfs);
                JSONArray jsonArray = jsonObject.getJSONArray("sources");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject node = (JSONObject) jsonArray.get(i);
                        weightedAdMap.put(node.getString("id"), Integer.parseInt(node.getString("weight")));
                    }
                }
            } catch (JSONException e) {
                // After a JSONException the map still holds every entry parsed before the failing
                // one.
                Log2.error(TAG, "error" + e.getMessage());
            }
        }
        return weightedAdMap;
    }

    /**
     * serialize an object to a private file
     */
    public static void saveObject(Context context, Object obj, String key) {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            // MODE_PRIVATE replaces any earlier file with this name, so each save overwrites the
            // last value stored under the key. obj must be Serializable; any failure is only
            // logged, so callers cannot tell whether the write happened.
            fos = context.openFileOutput(key, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(obj);
        } catch (Exception e) {
            Log2.debug(TAG, " Exception : " + e.getMessage());
        } finally {
            try {
                // The object stream is closed first so its buffered data is flushed into the file
                // stream before that stream closes.
                if (oos != null) {
                    oos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                Log2.debug(TAG, " IOException : " + e.getMessage());
            }
        }
    }


    /**
     * Unzip  a file to a destination folder
     *
     * @param file zip file to extract
     * @param dest destination directory
     */
    public static void unzipFile(File file, File dest) {
        // Entry names are resolved against this absolute path, while the check below uses the
        // canonical form so that "..", "." and symlinks are resolved first. For example, an entry
        // named "../x" resolves to the parent of dest, does not start with the canonical prefix,
        // and is skipped.
        String destination = dest.getAbsolutePath() + "/";
        FileOutputStream out = null;
        ZipInputStream in = null;
        try {
            in = new ZipInputStream(new FileInputStream(file));
            // entries resolving outside the destination are skipped
            String canonicalDestination = dest.getCanonicalPath() + File.separator;
            ZipEntry entry;
            String name;
            File dataDir;
            byte[] buffer = new byte[4096];
            int read;
            while ((entry = in.getNextEntry()) != null) {
                name = entry.getName();
                if (entry.isDirectory()) {
                    dataDir = new File(destination, name);
                    if (!dataDir.getCanonicalPath().startsWith(canonicalDestination)) {
                        continue;
                    }
                    if (!dataDir.exists()) {
                        // mkdirs also creates any missing parent folders.
                        dataDir.mkdirs();
                    }
                    continue;
                }
                File fileObj = new File(destination, name);
                if (!fileObj.getCanonicalPath().startsWith(canonicalDestination)) {
                    continue;
                }
                if (!fileObj.exists()) {
                    fileObj.getParentFile().mkdirs();
                    fileObj.createNewFile();
                }
                out = new FileOutputStream(fileObj);
                // ZipInputStream.read returns -1 at the end of the current entry rather than the
                // whole archive, so this copies one file in chunks of up to 4096 bytes.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.close();
            }
        } catch (IOException e) {
            // An IOException stops extraction; files written before it stay on disk, later entries
            // are not extracted, and nothing is rethrown. The streams are closed here and closed
            // again in finally.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e1) {
                }
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }


    /**
     * getActiveNetworkInfo returns null when there is no default network, which counts as
     * unavailable.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }



    /**
     * Returns the installed app's enabled flag, and false when the package is not installed.
     */
    public static boolean isPackageEnabled(final String packageName, final PackageManager packageManager) {

        boolean result = false;
        try {
            result = packageManager.getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            // Not installed on device
            result = false;
        }
        return result;
    }

    /**
     * Reverses saveObject for the same key. Returns null when the file does not exist or cannot be
     * read or deserialized; the caller casts the result to the type it saved.
     */
    public static Object loadObject(Context context, String filePath) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Object obj = null;
        try {
            fis = context.openFileInput(filePath);
            ois = new ObjectInputStream(fis);
            obj = ois.readObject();
        } catch (Exception e) {
            Log2.debug(TAG, "Exception : " + e.getMessage());
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                Log2.debug(TAG, "IOException : " + e.getMessage());
            }
        }
        return obj;
    }


    /**
     * Joins language and country with a hyphen, as in "en-US"; when the locale has no country the
     * result ends in a bare hyphen, as in "en-". From API 24 on, the first locale in the
     * configuration's list is used.
     */
    public static String getLocaleTag(Context context) {
        String language;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            language = context.getResources().getConfiguration().getLocales().get(0).getLanguage() + "-" + context.getResources().getConfiguration().getLocales().get(0).getCountry();
        } else {
            language = context.getResources().getConfiguration().locale.getLanguage() + "-" + context.getResources().getConfiguration().locale.getCountry();
        }
        return language;
    }

    /**
     * Returns only the language code, such as "en", read from the same locale that getLocaleTag
     * uses.
     */
    public static String getLanguage2(Context context) {
        String language;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            language = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            language = context.getResources().getConfiguration().locale.getLanguage();
        }

        return language;
    }

    /**
     * The media view gets the container's measured width less 2 dp, and a height that keeps the
     * cover image's aspect ratio. With a density factor of 1, a 100x50 cover and a 722 px
     * container give a width of 720 and a height of 720 / 100 * 50 = 360, stored as ceil(360) - 1
     * = 359. adLayout must already be measured, or the width comes out negative.
     */
    public void layoutNativeAd(Context context, ViewGroup adLayout,
                               NativeAd nativeAd, View mediaView2,
                               MediaView nativeAdMedia, List<View> clickableViews) {
        NativeAd.Image adCoverImage = nativeAd.getAdCoverImage();
        // Setting the Width/Height of the media view.
        int height = dpToPx(adCoverImage.getHeight(), context);
        int width = dpToPx(adCoverImage.getWidth(), context);
        double finalWidth = adLayout.getMeasuredWidth() - dpToPx(2, context);
        double finalHeight = (finalWidth / width) * height;
        nativeAdMedia.getLayoutParams().width = (int) (Math.floor(finalWidth));
        nativeAdMedia.getLayoutParams()
                .height = (int) (Math.ceil(finalHeight) - 1);

        // Register the views to listen for clicks.
        nativeAd.registerViewForInteraction(mediaView2, nativeAdMedia, clickableViews);
    }

    // Lays out the ad once the view is about to be drawn and has been measured.
    public void layoutNativeAdWhenDrawn(final Context context, final ViewGroup adLayout,
                                        final NativeAd nativeAd, final View mediaView2,
                                        final MediaView nativeAdMedia,
                                        final List<View> clickableViews) {

        ViewTreeObserver.OnPreDrawListener listenerObject = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing the listener first makes the layout run only once, not before every
                // frame. Returning true lets the current draw go ahead.
                mediaView2.getViewTreeObserver().removeOnPreDrawListener(this);
                layoutNativeAd(context, adLayout, nativeAd, mediaView2, nativeAdMedia, clickableViews);
                return true;
            }
        };
        mediaView2.getViewTreeObserver().addOnPreDrawListener(listenerObject);
    }
}
