package com.zenrivio.admediation.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.elmetor.analytics.framework.exception.InitializationException;
import com.zenrivio.admediation.AppInitializer;
import com.zenrivio.admediation.crypto.ConfigDecryptor;
import com.zenrivio.admediation.manager.AdOfferStore;
import com.zenrivio.admediation.utils.AdUtils;
import com.zenrivio.admediation.utils.JobScheduleHelper;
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
 * Job service that refreshes per-source offer revenue from a remote sheet, falls back to a bundled
 * asset, and then schedules its own next run.
 */
public class FbAdRevenueJobService extends JobService {

    private final String TAG = "FbAdRevenueJobService";
    /**
     * Floor of five minutes (300000 ms). A configured interval at or below it ends the
     * rescheduling chain.
     */
    private final long minIntervalMillis = 5 * 60 * 1000;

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
     * Starts job for next round
     */
    public void loadRevenue(Context context, JobParameters params) {

        // The download is tried first. The bundled asset is read only when the download gives null
        // and no earlier load has stored data.
        InputStream revenueList = downloadRevenueSheet();

        if (revenueList == null) {
            //revenue data already loaded from downloaded file
            if (ConfigurationRegistry.getPreferences().getBoolean("REVENUE_DATA_AVAILABLE_IN_PREFERENCES", false)) {
                // scheduleDownload also calls jobFinished, so every path must reach it exactly
                // once.
                scheduleDownload(params, context);
                return;
            }

            //load default local file
            revenueList = openDefaultRevenueList();
        }

        if (revenueList != null) {
            processRevenueStream(context, revenueList);
        }

        scheduleDownload(params, context);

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
        // The path is appended as-is, so the configured storage URL must already end with a
        // separator.
        revenueSheetUrl += "revenue/facebook_RevenueSheet.z";

        UrlStreamReader urlReader = createDownloader();
        return urlReader.openStream(revenueSheetUrl);
    }

    private UrlStreamReader createDownloader() {
        return new UrlStreamReader();
    }

    /**
     * Starts downloading file in a separate thread
     */
    private void runInBackground(JobParameters params) {
        // onStartJob runs on the main thread, so the network read and file writes move to a worker
        // thread. The job stays open until jobFinished.
        new Thread() {
            @Override
            public void run() {
                loadRevenue(FbAdRevenueJobService.this, params);
            }
        }.start();
    }

    /**
     * Reads, decrypt and parse whole file stream to store in cache
     */
    public void processRevenueStream(Context context, InputStream inputStream) {
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, " fb ad revenue file download completed ");
        }

        String line;
        StringBuilder downloadedData = new StringBuilder();
        try {

            BufferedReader streamReader = openReader(inputStream);
            while ((line = streamReader.readLine()) != null) {
                // Line breaks are dropped here. The payload is decrypted as one block and split
                // into lines only afterwards.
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

        // Each whitespace character separates two tokens, so the offer id must be the second
        // token. The revenue is always the last token with "$" removed; "A B $0.636" stores
        // "0.636" for offer "B" under FB_ADS_REVENUE_FOR_A.
        String[] values = line.split("\\s");//separated by space character

        if (values != null && values.length > 1) {

            String sourceId = values[0];
            String offerId = values[1];
            String revenue = values[values.length - 1].replace("$", "");

            String storeKey = "FB_ADS_REVENUE_FOR_" + sourceId;
            // Each line reloads and rewrites its source's whole map. Entries accumulate across
            // lines and runs, and a repeated offer id overwrites the earlier value.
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
     */
    public String[] decodeLines(StringBuilder downloadedData) throws InitializationException {

        ConfigDecryptor encDec = new ConfigDecryptor();
        String sourceString = encDec.decryptValue(downloadedData.toString());

        if (TextUtils.isEmpty(sourceString)) {
            // Null tells the caller there is nothing to store, so it skips setting the flag.
            return null;
        }

        return sourceString.split("\\r?\\n");//split to make separate lines from string chunk
    }

    /**
     * Schedules the next download job if the configured interval is long enough,
     * then finishes the current job
     */
    private void scheduleDownload(JobParameters params, Context context) {

        // This local shadows the field; the comparison below is against the five-minute field.
        long minIntervalMillis = ConfigurationRegistry.getConfigLoader().getLong("fb_ad_revenue_file_download_interval");

        if (minIntervalMillis > this.minIntervalMillis) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, " starting job ");
            }
            JobScheduleHelper helper = new JobScheduleHelper();
            helper.scheduleJob(context, minIntervalMillis);
        }

        // False because the service schedules its own next run rather than asking the scheduler to
        // retry.
        jobFinished(params, false);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, " fb ad revenue file download job started ");
        }

        runInBackground(params);
        // True tells the scheduler the work continues on the background thread.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False means a stopped job is not rescheduled by the system. The worker thread is not
        // interrupted here.
        return false;
    }
}
