/*
 * Loads one direct ad per showAd call. showAd checks the Ad, copies its fields into this loader
 * and logs a request event. refreshOffers then syncs the offer index when it is stale, and either
 * reads the cached offer folder or downloads the offer zip. Both the cache path and
 * onDownloadComplete run JsonReaderTask, which reads the offer JSON off the UI thread; deliverAd
 * then posts completeAd, which logs a loaded event and hands a new AdInfoImpl to the listener.
 * Failures reach listener.onAdFailed through onError or notifyListener. Request state lives in
 * fields that every later callback reads, so a new showAd replaces it for any callbacks still
 * pending.
 */
package com.zenrivio.admediation.directad;

import android.content.Context;
import android.os.AsyncTask;

import com.zenrivio.admediation.Ad;
import com.zenrivio.admediation.AdDownloadListener;
import com.zenrivio.admediation.AdError;
import com.zenrivio.admediation.AdInfoImpl;
import com.zenrivio.admediation.AdLoader;
import com.zenrivio.admediation.AdNetwork;
import com.zenrivio.admediation.analytics.DirectAdAnalytics;
import com.zenrivio.admediation.analytics.TwoclickAdAnalytics;
import com.zenrivio.admediation.feed.OfferDownloadTask;
import com.zenrivio.admediation.feed.OfferHashSyncTask;
import com.zenrivio.admediation.manager.AdOfferStore;
import com.zenrivio.admediation.utils.AdUtils;
import com.zenrivio.admediation.utils.JsonFileReader;
import com.zenrivio.admediation.views.AdView;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.configurations.core.ConfigurationRegistry;
import com.zenrivio.android.diagnostics.Log2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidParameterException;

import org.json.JSONObject;

public class DirectAdLoader implements AdLoader, AdDownloadListener {
    public final static String TAG = DirectAdLoader.class.getSimpleName();
    private Context context;
    /**
     * showAd accepts only 3 and 5. Type 5 selects two-click analytics and makes JsonReaderTask
     * return an empty JSON object instead of reading a file.
     */
    private int adType;

    private String offerId;
    private String layoutId;
    private String template;
    /**
     * Set when the request event is logged. onError and completeAd subtract it from the current
     * time to get the load time in milliseconds.
     */
    private long requestTime;
    private String placementId;
    private AdListener listener;


    public DirectAdLoader(Context context) {
        this.context = context;
    }

    private void trackTwoclickLoaded(long loadTime) {
        TwoclickAdAnalytics tc = createTwoclickAnalytics(context,
                TwoclickAdAnalytics.TwoclickAdAnalyticsAction.TWOCLICK_DIRECT_AD_LOADED);
        tc.setPlacementId(placementId);
        // The cast keeps only the low 32 bits of the millisecond count, so the value is exact only
        // up to Integer.MAX_VALUE (about 24.8 days).
        tc.setAdValue((int) loadTime);
        tc.trackAction();
    }

    private void trackDirectLoaded(long loadTime, String directType) {
        DirectAdAnalytics tc = createDirectAnalytics(context, DirectAdAnalytics.DirectAdAnalyticsAction.AD_LOADED);
        tc.setOffer(offerId);
        tc.setLayout(layoutId);
        tc.setAdValue(loadTime);
        tc.setNetwork(directType);
        tc.setPlacementId(placementId);
        tc.trackAction();
    }

    private void trackDirectFailure(String error, long loadTime) {
        DirectAdAnalytics tc = createDirectAnalytics(context, DirectAdAnalytics.DirectAdAnalyticsAction.AD_FAILURE);
        tc.setOffer(offerId);
        tc.setFailureReason(error);
        tc.setAdValue(loadTime);
        tc.setPlacementId(placementId);
        tc.trackAction();
    }

    /**
     * check whether the ad type is not supported by the direct ad loader
     * @param ad
     */
    private  boolean isUnsupportedAdType(Ad ad) {
        // Returns true for every type except 3 and 5. For example, type 4 gives true and showAd
        // throws "Invalid Ad Type".
        return (!(ad.getAdType() == 3 || ad.getAdType() == 5));
    }

    private void applyViewTypes(AdInfoImpl info) {
        // With no source URL the ad gets both template views, cover first. Any other value goes
        // through setViewType, which may add no view at all.
        if (info.getSourceUrl() == null || info.getSourceUrl().isEmpty()) {
            info.addRecommendedView(AdView.Type.DIRECT_AD_TEMPLATE_COVER);  // Default
            info.addRecommendedView(AdView.Type.DIRECT_AD_TEMPLATE_ICON);
        } else {
            setViewType(info);
        }

    }
    /**
     * Refresh direct ad offers according to last updated date
     */

    private void refreshOffers() {
        long offerIndexLastModified = getOfferCache().getIndexFileModifiedTime();
        long currentTime = System.currentTimeMillis();
        // A modified time of 0 is treated as no index on disk: the index sync and the offer
        // download both start without checking the cache.
        if (offerIndexLastModified == 0) {
            fetchOfferIndex();
            downloadOffer();
        } else if (((int) (currentTime/(1000 * 60 *60 *24)) - (int) (offerIndexLastModified/(1000 * 60 *60 *24)))  >= 7) {
            fetchOfferIndex();
            if (hasCachedOffer()) {

                // The offer ID names the folder under the files directory that JsonReaderTask
                // scans.
                new JsonReaderTask().execute(offerId);
            } else {
                downloadOffer();
            }
        } else {
            if (hasCachedOffer()) {

                new JsonReaderTask().execute(offerId);
            } else {
                downloadOffer();
            }
        }
    }

    /**
     * map the offer's template to the matching recommended view type
     */

    private void setViewType(AdInfoImpl info) {
        // Only the exact strings below add a view; any other value adds nothing. A null source URL
        // would throw here, but applyViewTypes calls this only with a non-empty value.
        switch (info.getSourceUrl()) {
            case "icon_view":
                info.addRecommendedView(AdView.Type.SUPPORTED_VIEW_TYPE_DISCOVER);
                break;
            case "Notification View":
                info.addRecommendedView(AdView.Type.SUPPORTED_VIEW_TYPE_NOTIFICATION);
                break;
            default:
                break;
        }
    }


    private void fetchOfferIndex() {
        // The index sync is not the request: offline, the cached offer or the download that
        // follows gives the request its one result.
        if (isNetworkAvailable()) {
            // The configured storage URL is joined to the file name with no separator added.
            new OfferHashSyncTask(context).execute(getConfigValue("storage_url") + "offer_index.json");
        }
    }

    private void downloadOffer() {
        if (isNetworkAvailable()) {
            OfferDownloadTask offerDownloadTask = new OfferDownloadTask(context);
            // The task reports back through this loader's onDownloadComplete or onError.
            offerDownloadTask.setListener(this);
            // The second argument passes the offer ID to the task along with the URL.
            offerDownloadTask.execute(getConfigValue("storage_url") + "offers/" + offerId + ".zip", offerId);
        } else {
            // Offline, the listener is told through notifyListener only, so no failure event is
            // logged, unlike the onError path.
            notifyListener(AdError.NETWORK_ERROR);
        }
    }
    private void trackDirectRequest() {
        // Load time is measured from here, so it covers the cache check, any download and the JSON
        // read.
        this.requestTime = System.currentTimeMillis();
        DirectAdAnalytics tc = createDirectAnalytics(context, DirectAdAnalytics.DirectAdAnalyticsAction.AD_REQUEST);
        tc.setPlacementId(placementId);
        tc.setNetwork("Direct");
        tc.setOffer(offerId);
        tc.setLayout(layoutId);
        tc.trackAction();
    }

    private void trackTwoclickRequest(){
        this.requestTime = System.currentTimeMillis();
        TwoclickAdAnalytics tc = createTwoclickAnalytics(context,
                TwoclickAdAnalytics.TwoclickAdAnalyticsAction.TWOCLICK_DIRECT_AD_REQUEST);
        tc.setPlacementId(placementId);
        tc.trackAction();
    }

    /**
     * Every direct-ad event is built through this public method, so a subclass can override it to
     * replace the analytics object for all of them.
     */
    public DirectAdAnalytics createDirectAnalytics(Context context, DirectAdAnalytics.DirectAdAnalyticsAction action) {
        DirectAdAnalytics tc = new DirectAdAnalytics(action);
        return tc;
    }

    public TwoclickAdAnalytics createTwoclickAnalytics(Context context, TwoclickAdAnalytics.TwoclickAdAnalyticsAction action) {
        TwoclickAdAnalytics tc = new TwoclickAdAnalytics(action);
        return tc;
    }

    @Override
    public void showAd(Ad ad, boolean enableOnline) {
        if (ad == null) {
            throw new InvalidParameterException("Invalid Ad object");
        }
        if (ad.getPlacementId() == null || ad.getPlacementId().isEmpty()) {
            throw new InvalidParameterException("Invalid Ad placement ID");
        }
        // placementId is stored before the remaining checks. If a later check throws, the new
        // placement ID stays, while offerId, layoutId, adType and template keep the previous
        // request's values.
        this.placementId = ad.getPlacementId();
        if (isUnsupportedAdType(ad)) {
            throw new InvalidParameterException("Invalid Ad Type");
        }
        if (ad.getAdNetwork() != AdNetwork.Type.DIRECT) {
            throw new InvalidParameterException("Invalid Ad Network type");
        }
        if (ad.getOfferId() == null || ad.getOfferId().isEmpty()) {
            throw new InvalidParameterException("Invalid Ad offer ID");
        }
        this.offerId = ad.getOfferId();
        // Only an ad with both layout and source URL missing is rejected; either one alone is
        // enough.
        if ((ad.getLayout() == null || ad.getLayout().isEmpty())
                && (ad.getSourceUrl() == null || ad.getSourceUrl().isEmpty())) {
            throw new InvalidParameterException("Invalid Ad layout ID");
        }
        this.layoutId = ad.getLayout();
        this.adType = ad.getAdType();
        this.template = ad.getSourceUrl();
        //1）ad request track(analytics)

        // ad type 5 is a two-click ad
        if (adType == 5) {
            trackTwoclickRequest();
        } else {
            trackDirectRequest();
        }
        //refresh offers :
        refreshOffers();

    }

    @Override
    public void onError(AdError error) {
        long loadTime = System.currentTimeMillis() - requestTime;
        // A negative difference, such as after the clock is set back 5 s (−5000), is logged as 0.
        loadTime = loadTime >= 0 ? loadTime : 0;

        int errorType = error.getErrorType();
        // The failure reason is the numeric error type as text, for example "2". Two-click
        // requests are also logged here as direct-ad failures.
        trackDirectFailure(String.valueOf(errorType), loadTime);
        notifyListener(error);
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on the UI thread through deliverAd. Only the bundle is taken from customData; every
     * other field comes from this loader's current request state. The listener is used without a
     * null check, so setListener must come before showAd.
     */
    public void completeAd(AdInfoImpl customData) {
        long loadTime = System.currentTimeMillis() - requestTime;
        loadTime = loadTime >= 0 ? loadTime : 0;
        if (adType == 5) {
            trackTwoclickLoaded(loadTime);
        } else {
            trackDirectLoaded(loadTime, "Direct");
        }
        //2）return ad object after analytics finished track

        AdInfoImpl adInfo = new AdInfoImpl(placementId);
        adInfo.setOfferId(offerId);
        adInfo.setLayout(layoutId);
        adInfo.setAdNetwork(AdNetwork.Type.DIRECT);
        adInfo.setAdBundle(customData.getAdBundle());
        adInfo.setAdLoaded(true);
        adInfo.setSourceUrl(template);
        adInfo.setAdType(adType);
        // This must follow setSourceUrl, because applyViewTypes chooses the view types from the
        // source URL.
        applyViewTypes(adInfo);
        listener.onAdLoaded(adInfo);
    }

    @Override
    public void onDownloadComplete(String filePath) {
        // JsonReaderTask joins the path under the files directory and scans it as a folder for a
        // .json file.
        new JsonReaderTask().execute(filePath);
    }

    @Override
    public void loadAdWhenConfigured(String placementId, int adType) {
        // This passes adType where loadAd expects a layout count, but loadAd always throws anyway.
        loadAd(placementId, adType, true);
    }

    @Override
    public void loadAd(String placementID, int layoutCount, boolean enableOnline) {
        throw new UnsupportedOperationException("API Not Implemented");
    }

    @Override
    public void prepareAd(String placementId, int adType, boolean enableOnline) {
        //not implemented for direct ad
    }

    public boolean isNetworkAvailable() {
        return AdUtils.isNetworkAvailable(context);
    }

    public boolean hasCachedOffer() {
        // Checks only that an entry named by the offer ID exists under the files directory, not
        // whether it holds a readable .json file.
        String hashFilePath = context.getFilesDir().getAbsolutePath() + File.separator + offerId;
        File offerHashFile = new File(hashFilePath);
        return (offerHashFile.exists());
    }

    public String getConfigValue(String key) {
        return ConfigurationRegistry.getConfigLoader().getString(key);
    }

    public void notifyListener(AdError error) {
        // The listener is read when the posted runnable runs, not when it is posted, so a
        // setListener in between takes effect.
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // Reports the placementId field as it is at run time, which a later showAd may
                    // have changed.
                    listener.onAdFailed(placementId, error);
                }
            }
        });
    }

    public void deliverAd(AdInfoImpl adInfo){
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                completeAd(adInfo);
            }
        });
    }

    public AdOfferStore getOfferCache() {
        // A new store object is created on each call; refreshOffers uses it only to read the index
        // file's modified time.
        return new AdOfferStore(context);
    }

    /**
     * Takes an offer folder name. readOfferJson runs in the background and returns the first .json
     * file in that folder that parses, then onOfferJsonLoaded passes it to deliverAd. A null
     * result ends the request without any listener callback.
     */
    public class JsonReaderTask extends AsyncTask {
        protected JSONObject readOfferJson(String... param) {
            String offerJsonPath = context.getFilesDir().getAbsolutePath() + File.separator + param[0];
            File offerFile = new File(offerJsonPath);
            File[] allFiles;
            JSONObject result;
            if (offerFile.exists()) {
                allFiles = offerFile.listFiles();
                // listFiles returns null when the path is not a directory or cannot be listed.
                if (allFiles == null) {
                    return null;
                }
                for (int i = 0; i < allFiles.length; i++) {
                    if (allFiles[i].getName().endsWith(".json")) {
                        try {
                            // The adType field is read on the background thread, so it reflects
                            // the latest showAd at that moment.
                            if (adType == 5) {
                                result = new JSONObject();
                            } else {
                                result = JsonFileReader.parseJsonStream(new FileInputStream(new File(allFiles[i].getAbsolutePath())));
                            }
                            return result;
                        } catch (IOException e) {
                            Log2.error(TAG, e.getMessage());
                        }
                    }
                }
            } else {
                Log2.error(TAG, "JsonReaderAsyncTask: Could not read file with path " + offerJsonPath);
            }
            return null;
        }

        protected void onOfferJsonLoaded(JSONObject jsonResponse) {
            // Only the bundle and ad type are set here. completeAd rebuilds the full ad info from
            // the loader's fields.
            AdInfoImpl adInfo = new AdInfoImpl(placementId);
            if (jsonResponse != null) {
                adInfo.setAdBundle(jsonResponse);
                adInfo.setAdType(adType);
                deliverAd(adInfo);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The raw AsyncTask hands over Object[], which is copied into String[]. A non-String
            // argument would throw ArrayStoreException.
            return readOfferJson(java.util.Arrays.copyOf(params, params.length, String[].class));
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread. deliverAd still posts the completion as a separate UI-thread
            // task.
            onOfferJsonLoaded((JSONObject) result);
        }
    }
}
