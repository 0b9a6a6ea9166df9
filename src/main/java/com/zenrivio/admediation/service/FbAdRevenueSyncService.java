package com.zenrivio.admediation.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.elmetor.analytics.framework.exception.InitializationException;
import com.zenrivio.admediation.AppInitializer;
import com.zenrivio.admediation.crypto.ConfigDecryptor;
import com.zenrivio.admediation.manager.AdOfferStore;
import com.zenrivio.admediation.utils.AdUtils;
import com.zenrivio.admediation.utils.UrlStreamReader;
import com.zenrivio.android.configurations.core.ConfigurationRegistry;
import com.zenrivio.android.diagnostics.Log2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * Started-service counterpart of FbAdRevenueJobService. It runs the same download, fallback and
 * store flow once per start, with no rescheduling.
 */
public class FbAdRevenueSyncService extends Service {

    private final String TAG = FbAdRevenueSyncService.class.getSimpleName();

    private void startSyncThread() {
        new Thread() {
            @Override
            public void run() {
                // Network and file work stay off the main thread that delivers onStartCommand.
                syncRevenue(FbAdRevenueSyncService.this);
            }
        }.start();
    }

    public InputStream openAsset(String filePath) throws IOException {
        return getContext().getAssets().open(filePath);
    }

    private BufferedReader openReader(InputStream inputStream) throws UnsupportedEncodingException {
        return new BufferedReader(utf8Reader(inputStream));
    }

    private InputStreamReader utf8Reader(InputStream inputStream) throws UnsupportedEncodingException {
        return new InputStreamReader(inputStream, "UTF-8");
    }


    /**
     * Loads the revenue list from server or local asset.
     */
    public void syncRevenue(Context context) {

        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, " fb ad revenue sync service started");
        }

        InputStream revenueList = downloadRevenueSheet();

        if (revenueList == null) {
            //revenue data already loaded from downloaded file
            if (ConfigurationRegistry.getPreferences().getBoolean("REVENUE_DATA_AVAILABLE_IN_PREFERENCES", false)) {
                return;
            }

            //load default local file
            revenueList = openDefaultRevenueList();
        }

        if (revenueList != null) {
            processRevenueStream(context, revenueList);
        }

    }

    public Context getContext() {
        return this;
    }

    /**
     * Loads default RevenueList asset from "assets" folder
     *
     * @return null if there is an IO error during open asset
     */
    public InputStream openDefaultRevenueList() {
        InputStream revenueList = null;

        try {
            String assetFileName = AppInitializer.getTrackingSource();

            if (assetFileName == null || assetFileName.isEmpty()) {
                assetFileName = "FBAdRevenueList.csv";
            }

            revenueList = openAsset(assetFileName);
        } catch (IOException e) {

        }
        return revenueList;
    }

    /**
     * Downloads the revenue listing file from server.
     * If download fails returns null.
     */
    public InputStream downloadRevenueSheet() {
        String revenueSheetUrl = ConfigurationRegistry.getConfigLoader().getString("storage_url");
        revenueSheetUrl += "revenue/facebook_RevenueSheet.z";

        UrlStreamReader urlReader = createDownloader();
        return urlReader.openStream(revenueSheetUrl);
    }

    private UrlStreamReader createDownloader() {
        return new UrlStreamReader();
    }


    /**
     * Reads, decrypt and parse whole file stream to store in cache
     */
    public void processRevenueStream(Context context, InputStream inputStream) {


        String line;
        StringBuilder downloadedData = new StringBuilder();
        try {

            BufferedReader streamReader = openReader(inputStream);
            while ((line = streamReader.readLine()) != null) {
                // Line breaks are dropped; the whole payload is decrypted as one block before it
                // is split into lines.
                downloadedData.append(line);
            }

            String[] lines = decodeLines(downloadedData);
            if (lines != null) {
                int i = 0;
                while (i < lines.length) {
                    storeRevenueLine(context, lines[i]);
                    i++;
                }

                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, " FB revenue successfully added locally  ");
                }

                //remember, the revenue data already saved
                ConfigurationRegistry.getPreferences().putBoolean("REVENUE_DATA_AVAILABLE_IN_PREFERENCES", true);
                createRevenueStore().setAdRevenueModifiedTime(System.currentTimeMillis());
            }

        } catch (IOException | InitializationException e) {

        }

    }

    private AdOfferStore createRevenueStore() {
        return new AdOfferStore(getContext());
    }

    /**
     * String file uses spaced values instead of comma separated. The value contains a dollar "$" sign in front of revenue value
     * so It has to be trimmed before returning parsed value.
     * Example:   SOURCE_ID [OFFER_ID] $0.636
     * sourceId           offerId                                                        revenue
     */
    public void storeRevenueLine(Context context, String line) {

        // Revenue is the last token with "$" stripped and the offer id is the second token, e.g.
        // "A B $0.636" stores "0.636" for "B". Consecutive spaces produce empty tokens.
        String[] values = line.split("\\s");//separated by space character

        if (values != null && values.length > 1) {

            String sourceId = values[0];
            String offerId = values[1];
            String revenue = values[values.length - 1].replace("$", "");

            String storeKey = "FB_ADS_REVENUE_FOR_" + sourceId;
            // Each line reloads and rewrites its source's map file, so offers accumulate and a
            // repeated offer id keeps the latest value.
            HashMap<String, String> offerMap = (HashMap<String, String>) AdUtils.loadObject(context, storeKey);

            if (offerMap == null) {
                offerMap = new HashMap<>();
            }

            offerMap.put(offerId, revenue);

            AdUtils.saveObject(context, offerMap, storeKey);
        }
    }

    /**
     * Decrypts read lines to convert to strings
     *
     * @param downloadedData : encrypted string data
     */
    public String[] decodeLines(StringBuilder downloadedData) throws InitializationException {

        ConfigDecryptor encDec = new ConfigDecryptor();
        String sourceString = encDec.decryptValue(downloadedData.toString());

        if (TextUtils.isEmpty(sourceString)) {
            return null;
        }

        return sourceString.split("\\r?\\n");//split to make separate lines from string chunk
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startSyncThread();
        // START_NOT_STICKY: the system does not recreate the service after its process is killed.
        return START_NOT_STICKY;
    }
}
