/*
 * Reads offer data that is stored per offer under the app's files directory. This covers the offer
 * JSON, the locale string files and the icon images, and it also makes weighted random picks from
 * the weight maps of AdOfferStore. The discover-category lookups parse the offer JSON and scan its
 * discover_category array for entries that match the given locale. Localized strings are tried
 * against the full locale tag first, then the two-letter language, then an unnamed folder. Read or
 * parse failures give null, an empty list or a default value rather than an exception.
 */
package com.zenrivio.admediation.imageloader;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zenrivio.admediation.AdInfoImpl;
import com.zenrivio.admediation.manager.AdOfferStore;
import com.zenrivio.admediation.utils.AdUtils;
import com.zenrivio.android.diagnostics.Log2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads cached offer files and the values stored in their JSON content
 */

public class OfferStorage  {
    private static final String TAG = OfferStorage.class.getName();
    private AdOfferStore cache;
    public OfferStorage(AdOfferStore cache) {
        this.cache = cache;
    }

    /**
     * The range is inclusive. For example, min 0 and max 3 give diff 4 and a result from 0 to 3.
     * When max is below min, the result is 0.
     */
    private int randomIndex(int min, int max) {
        Random r = new Random();
        int diff = max - min + 1;
        if (diff > 0) {
            return min + r.nextInt(diff);
        } else {
            return 0; // by default return 0
        }
    }

    private File getOffersDir(Context context) {
        String hashFilePath = context.getFilesDir().getAbsolutePath();
        File offerHashFile = new File(hashFilePath);
        // The directory is created if it is missing, and the result of mkdirs is not checked.
        if (!offerHashFile.exists()) {
            offerHashFile.mkdirs();
        }
        return offerHashFile;
    }

    private String getOfferJsonPath(Context context, String offerId) {
        String hashFilePath = getOffersDir(context).toString();
        // For offer "abc" this gives <filesDir>/abc/abc.json.
        return hashFilePath + File.separator
                + offerId + File.separator + offerId + ".json";
    }

    private String getTwoClickStringsPath(Context context, String offerId, String locale) {
        String hashFilePath = getOffersDir(context).toString();
        return hashFilePath + File.separator + offerId + File.separator + ""
                + File.separator + locale + File.separator + "2_click_strings.json";
    }

    public String readCachedOffer() {
        // No file is read here: a discover category key is picked by weight from the cache's map.
        Map<String, Integer> cwdMap = cache.getDiscoverCategoryWeights();
        return pickWeightedKey(cwdMap);
    }

    public String pickRandomIcon(Context context, AdInfoImpl adInfo, String locale) {
        String iconFile = null;
        ArrayList<String> icons = getDiscoverIcons(context, adInfo.getOfferId(), locale);
        int min = 0;
        // getDiscoverIcons never returns null, so an empty list is the only case that leaves
        // iconFile null.
        int max = icons != null ? icons.size() - 1 : 0;
        if (icons != null && icons.size() > 0) {
            iconFile = icons.get(randomIndex(min, max));
        }
        return iconFile;
    }

    public String readOfferFile(Context context, String offerId) {
        String content = null;
        FileInputStream is = null;
        try {
            is = openFile(getOfferJsonPath(context, offerId));
            // readStream closes the stream itself, so the close in finally is a second close. A
            // missing file or any read error gives null.
            content = readStream(is);
        } catch (IOException ie) {

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ie) {
                }
            }
        }
        return content;
    }

    public String readJsonString(Context context, String offerId, String locale, String key) {
        JSONObject jsonObj;
        FileInputStream is = null;
        String result = null;
        try {
            is = openFile(getTwoClickStringsPath(context, offerId, locale));
            String jsonString = readStream(is);
            jsonObj = new JSONObject(jsonString);
            // A missing key, a missing file or invalid JSON all give null, which is what the
            // fallback chain in getValueWithFallback checks for.
            if (jsonObj.has(key)) {
                result = jsonObj.getString(key);
            }
        } catch (IOException e) {
            Log2.error(TAG,"IOException", e);
        } catch (JSONException e) {
            Log2.error(TAG,"JSONException", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log2.error(TAG,"IOException", e);
                }
            }
        }
        return result;
    }

    public String readStream(FileInputStream is) throws IOException {
        // The buffer is sized by available(), and a single read fills it. The stream is closed
        // before the bytes are decoded as UTF-8.
        byte[] buffer = new byte[is.available()];
        is.read(buffer);
        is.close();
        return new String(buffer, "UTF-8");
    }


    public String readFromCacheKey(String key) {
        Map<String, Integer> titleWeights = cache.getTitleWeights(key);
        return pickWeightedKey(titleWeights);
    }

    /**
     * Picks a key with probability proportional to its weight. For example, with {a:1, b:3} the
     * total is 4; if rand is 2.5, subtracting 1 leaves 1.5 and subtracting 3 leaves −1.5, so b is
     * picked. An empty map returns "". When all weights are zero, the first key in iteration order
     * is picked.
     */
    public String pickWeightedKey(Map<String, Integer> weightsMap) {
        String pickedKey = "";
        double totalWeight = 0;
        for (String key : weightsMap.keySet()) {
            totalWeight += weightsMap.get(key);
        }
        double rand = Math.random() * totalWeight;
        for (String key : weightsMap.keySet()) {
            rand -= weightsMap.get(key);
            if (rand <= 0.0D) {
                pickedKey = key;
                break;
            }
        }
        return pickedKey;
    }

    public ArrayList<String> getDiscoverIcons(Context context, String offerId, String locale) {
        ArrayList<String> icons = new ArrayList<>();
        String offerJson = readOfferFile(context, offerId);
        // With no offer file, the result is an empty list and pickRandomIcon returns null.
        if (offerJson == null) {
            return icons;
        }
        try {
            JSONObject jsonObj = new JSONObject(offerJson);
            if (jsonObj.has("discover_category")) {
                JSONArray discoverArray = jsonObj.getJSONArray("discover_category");
                for (int i = 0; i < discoverArray.length(); i++) {
                    JSONObject discoverItem = discoverArray.getJSONObject(i);
                    if (discoverItem.has("")
                            && discoverItem.getString("").equals(locale)
                            && discoverItem.has("icon")) {
                        String iconsString = discoverItem.getString("icon");
                        // The icon value is split on commas with no trimming. Empty tokens are
                        // skipped, so "a.png,,b.png" yields two names. Every matching entry
                        // appends its icons to the list.
                        StringTokenizer st = new StringTokenizer(iconsString, ",");
                        while (st.hasMoreTokens()) {
                            icons.add(st.nextToken());
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Do nothing
        }
        return icons;
    }

    public Drawable loadIconDrawable(Context context, AdInfoImpl adInfo, String iconFile) {
        // The icon name is resolved inside the offer's folder under the files directory.
        String localIconPath = adInfo.getOfferId() + File.separator + iconFile;
        FileInputStream localFileInputStream = null;
        try {
            localFileInputStream =
                    new FileInputStream(new File(context.getFilesDir().getAbsoluteFile()
                            + File.separator + localIconPath));
        } catch (FileNotFoundException e) {
            Log2.debug(TAG, "Exception : " + e.getMessage());
        }

        return Drawable.createFromStream(localFileInputStream, null);
    }
    public FileInputStream openFile(String path) throws FileNotFoundException {
        return new FileInputStream(path);
    }

    public String getAnimationName(Context context, String offerId, String locale) {
        // The default is returned when the offer file is missing, no entry matches, or parsing
        // fails.
        String animName = "drawable";
        try {
            String offerJson = readOfferFile(context, offerId);
            if (offerJson == null) {
                return animName;
            }
            JSONObject jsonObj = new JSONObject(offerJson);
            if (jsonObj.has("discover_category")) {
                JSONArray discoverArray = jsonObj.getJSONArray("discover_category");
                for (int i = 0; i < discoverArray.length(); i++) {
                    JSONObject discoverItem = discoverArray.getJSONObject(i);
                    if (discoverItem.has("")
                            && discoverItem.getString("").equals(locale)
                            && discoverItem.has("animation")) {
                        // When several entries match, the last one wins.
                        animName = discoverItem.getString("animation");
                    }
                }
            }
        } catch (JSONException e) {
            Log2.error(TAG,"JSONException", e);
        }
        return animName;
    }

    public String getValueWithFallback(Context context, AdInfoImpl adInfo, String key) {
        String locale = AdUtils.getLocaleTag(context);
        String localizedText = readJsonString(context, adInfo.getOfferId(), locale, key);
        // Each fallback reads the strings file again from a different locale folder, stopping at
        // the first non-null value.
        if (localizedText == null) {
            String language = AdUtils.getLanguage2(context);
            localizedText = readJsonString(context, adInfo.getOfferId(),
                    language, key);
            if (localizedText == null) {
                localizedText = readJsonString(context, adInfo.getOfferId(),
                        "", key);
            }
        }
        return localizedText;
    }

}
