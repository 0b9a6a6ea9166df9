/*
 * Fetches an offer manifest and downloads offers whose content hash has changed since it was last
 * seen. doInBackground reads the manifest text from the first URL given, and onPostExecute parses
 * its "offers" array on the main thread. Each entry's id and md5 are compared with the hash stored
 * in preferences under id + "hashId". Changed offers already known start an OfferDownloadTask, and
 * the new hash is then stored. The manifest time is recorded in AdOfferStore once the array is
 * found.
 */
package com.zenrivio.admediation.feed;

import android.content.Context;
import android.os.AsyncTask;

import com.zenrivio.admediation.manager.AdOfferStore;
import com.zenrivio.admediation.utils.AdUtils;
import com.zenrivio.admediation.utils.UrlStreamReader;
import com.zenrivio.android.configurations.core.ConfigurationRegistry;
import com.zenrivio.android.diagnostics.Log2;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * It will match hash details and download offers from it's hash values
 */
public class OfferHashSyncTask extends AsyncTask {

    private final String TAG = OfferHashSyncTask.class.getSimpleName();
    private final String prefsName = "ad_prefs";
    private final String hashKey = "hashId";

    private Context context;

    public OfferHashSyncTask(Context context) {
        this.context = context;
    }

    public UrlStreamReader getDownloader() {
        return new UrlStreamReader();
    }

    /**
     * Returns an empty string when no URL is given, the stream cannot be opened or reading fails;
     * handleManifest ignores an empty result.
     */
    protected String downloadManifest(String... manifestURL) {

        if(manifestURL == null || manifestURL.length == 0) {
            return "";
        }

        UrlStreamReader downloader = getDownloader();
        InputStream input = downloader.openStream(manifestURL[0]);
        String manifestData = "";

        if (input == null) {
            return "";
        } else {
            try {
                manifestData = downloader.readString(input);
            } catch (IOException e) {
                return "";
            }
        }

        return manifestData;
    }

    protected void handleManifest(String result) {
        super.onPostExecute(result);
        if(result != null) {
            if(!result.equals("")) {
                try {
                    JSONObject rulesObj = new JSONObject(result);
                    JSONArray jsonArray = rulesObj.getJSONArray("offers");
                    // Recorded before the loop, so the time is updated even if a later entry fails
                    // to parse.
                    updateTimestamp();
                    for(int i = 0; i < jsonArray.length(); i++) {
                        JSONObject offers = jsonArray.getJSONObject(i);

                        String id = offers.getString("id");
                        String hash = offers.getString("md5");

                        // A first sighting, where the stored hash is empty, only records the hash
                        // without a download. For example, stored "" and manifest "abc" saves
                        // "abc"; stored "abc" and manifest "def" downloads the offer and saves
                        // "def".
                        if(!loadHash(id).equals(hash)) {
                            if(!loadHash(id).equals("")) {
                                downloadOffer(id);
                            }
                            // The hash is saved even when downloadOffer skips the download for
                            // lack of network, so that offer is fetched again only after its hash
                            // changes once more.
                            saveHash(id, hash);
                        }
                    }
                } catch (JSONException e) {
                    Log2.error(TAG, e.getMessage());
                }
            }
        }
    }

    public void saveHash(String id, String hash) {

        String hashKey = id + this.hashKey;

        ConfigurationRegistry.getPreferences().putString(hashKey, hash);

    }

    public void updateTimestamp() {
        getStateStore().setIndexFileModifiedTime(System.currentTimeMillis());
    }

    public void downloadOffer(String id) {
        if(isNetworkAvailable()) {
            String url = ConfigurationRegistry.getConfigLoader().getString("storage_url");
            // The offer id is used both for the zip name in the URL and as the local file name in
            // OfferDownloadTask.
            url += "offers/" + id + ".zip";
            OfferDownloadTask downloadTask = new OfferDownloadTask(context);
            downloadTask.execute(new String[]{url, id});
        }
    }

    public AdOfferStore getStateStore() {

        return new AdOfferStore(context);
    }

    public String loadHash(String id) {
        String hashKey = id + this.hashKey;

        String hash = ConfigurationRegistry.getPreferences().getString(hashKey, "");
        return hash;
    }

    public boolean isNetworkAvailable() {
        return AdUtils.isNetworkAvailable(context);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return downloadManifest(java.util.Arrays.copyOf(objects, objects.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object o) {
        handleManifest((String)o);
    }
}
