package com.zenrivio.admediation.manager;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.configurations.core.ConfigurationRegistry;
import com.zenrivio.android.configurations.core.manager.ConfigLoader;
import com.zenrivio.android.configurations.core.manager.PreferenceStore;
import com.zenrivio.android.diagnostics.Log2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods that are used to store ad offer information in the configurations store
 */
public class AdOfferStore {

    private final String logTag = AdOfferStore.class.getSimpleName();
    private final String impressionCountSuffix = "_impression_count";
    private final String clickCountSuffix = "_click_count";
    private final String layoutImpressionCountKey = "layout_impression_count";
    private final String indexModifiedTimeKey = "indexFileModifiedTime";
    private final String displayPositionKey = "display_position";
    private final String fanAdLoadStatusKey = "fan_ad_loadad_status";
    private final String facebookSource = "facebook";
    private final String pierInsuranceSource = "pier_insurance";
    private final  String adRevenueModifiedTimeKey = "ad_revenue_modified_time";
    private Context context;

    /* Map of offer id and its layout impression caps, kept in memory only */
    private Map<String, String> layoutCaps = new HashMap<String, String>();

    public AdOfferStore(Context context) {
        this.context = context;
    }

    /**
     * Reads the remotely configured "valid_offers" JSON, whose "offers" list holds the offers
     * that are valid for this user.
     *
     * @return set of offer ids configured as valid for this user
     */
    private Set<String> getValidOfferIds() {
        Set<String> validOfferIds = new HashSet<>();

        // Get the JSON configuration
        String validOffers = getRemoteConfigValue("valid_offers");

        // Abort early if empty
        if (validOffers.isEmpty()) {
            Log2.debug(logTag, "No offers remotely configured for this user");
        } else {
            // Extract the offer IDs
            try {
                JSONObject obj = new JSONObject(validOffers);
                JSONArray offers = obj.getJSONArray("offers");
                for (int i = 0; i < offers.length(); i++) {
                    JSONObject offer = offers.getJSONObject(i);
                    String offerId = offer.getString("");
                    if (!offerId.isEmpty()) {
                        if (Log2.isLoggable(logTag, Log.DEBUG)) {
                            Log2.debug(logTag, "Offer id " + offerId + " identified for the user");
                        }
                        validOfferIds.add(offerId);
                    }
                }
            } catch (JSONException e) {
                Log2.error(logTag, "Exception parsing JSON configuration", e);
            }
        }

        return validOfferIds;
    }

    /**
     * Increments overall ad click count
     */
    private void incrementAdClickCount() {
        Integer clickCount = getAdClickCount() + 1;
        getConfigStore().putInt("ad_click_count", clickCount);

        if (Log2.isLoggable(logTag, Log.DEBUG)) {
            Log2.debug(logTag,
                    "Incrementing overall ad click count for user to " + clickCount);

        }
    }

    /**
     * Reads the remotely configured "placement_{placement}_offers" JSON, whose "offers" list holds the
     * offers supported by the given local placement ID.
     *
     * @return a set of offer IDs that have been remotely configured for the placement ID
     */
    private Set<String> getPlacementOfferIds(String placementId) {
        Set<String> placementOfferIds = new HashSet<>();

        // Get the JSON configuration
        String placementOffers = getRemoteConfigValue("placement_" + placementId + "_offers");

        // Abort early if empty
        if (placementOffers.isEmpty()) {
            if (Log2.isLoggable(logTag, Log.DEBUG)) {
                Log2.debug(logTag, "No offers remotely configured for placement ID " + placementId);
            }

        } else {
            // Extract the offer IDs
            try {
                JSONObject obj = new JSONObject(placementOffers);
                JSONArray offers = obj.getJSONArray("offers");
                for (int i = 0; i < offers.length(); i++) {
                    JSONObject offer = offers.getJSONObject(i);
                    String offerId = offer.getString("");
                    if (!offerId.isEmpty()) {
                        if (Log2.isLoggable(logTag, Log.DEBUG)) {
                            Log2.debug(logTag, "Offer id " + offerId + " identified for placement " + placementId);
                        }
                        placementOfferIds.add(offerId);
                    }
                }
            } catch (JSONException e) {
                Log2.error(logTag, "Exception parsing JSON configuration", e);
            }
        }

        return placementOfferIds;
    }

    /**
     * Reads the remotely configured "placement_{placement}_offers" JSON and the "weight" of each offer.
     *
     * @return a map of offer IDs and their weights for the placement id
     */
    private Map<String, Integer> getPlacementOfferWeights(String placementId) {
        Map<String, Integer> placementOfferWeights = new HashMap<>();

        // Get the JSON configuration
        String placementOffers = getRemoteConfigValue("placement_" + placementId + "_offers");

        // Abort early if empty
        if (placementOffers.isEmpty()) {
            if (Log2.isLoggable(logTag, Log.DEBUG)) {
                Log2.debug(logTag, "No offers remotely configured for placement ID " + placementId);
            }

        } else {
            // Extract the offer IDs
            try {
                JSONObject obj = new JSONObject(placementOffers);
                JSONArray offers = obj.getJSONArray("offers");
                for (int i = 0; i < offers.length(); i++) {
                    JSONObject offer = offers.getJSONObject(i);
                    String offerId = offer.getString("");
                    Integer offerProbability = offer.getInt("weight");
                    if (!offerId.isEmpty()) {
                        if (Log2.isLoggable(logTag, Log.DEBUG)) {
                            Log2.debug(logTag, "Offer id " + offerId + " has weight " + offerProbability
                                    + " for placement " + placementId);
                        }
                        placementOfferWeights.put(offerId, offerProbability);
                    }
                }
            } catch (JSONException e) {
                Log2.error(logTag, "Exception parsing JSON configuration", e);
            }
        }

        return placementOfferWeights;
    }

    /**
     * Simple look up of the offer weight for a given ad offer in a given placement
     *
     * @param placementId The local placement whose weight is of interest
     * @param offerId The offer source whose weight for the placement is of interest
     * @return The weight configured for the offer in placement_*_offers, or 0 if none
     */
    public Integer getPlacementOfferWeight(String placementId, String offerId) {
        Integer probability = 0;

        // Load all the weights for the placement
        Map<String, Integer> allProbabilities = getPlacementOfferWeights(placementId);
        if (allProbabilities.containsKey(offerId)) {
            probability = allProbabilities.get(offerId);
        }

        return probability;
    }

    /* Returns the "mapped_id" of the facebook offer configured for the placement, or "" if none */
    public String getFacebookMappedId(Context context, String placementId) {
        String facebookMappedId = "";
        // Get the JSON configuration
        String placementOffers = getRemoteConfigValue("placement_" + placementId + "_offers");
        // Abort early if empty
        if (placementOffers.isEmpty()) {
            if (Log2.isLoggable(logTag, Log.DEBUG)) {
                Log2.error(logTag, "Failed to retrieve remote config needed to identify FB Mapped ID");
            }
        } else {
            // Extract the offer IDs
            try {
                JSONObject obj = new JSONObject(placementOffers);
                JSONArray offers = obj.getJSONArray("offers");
                String offerId;
                for (int i = 0; i < offers.length(); i++) {
                    JSONObject offer = offers.getJSONObject(i);
                    offerId = offer.getString("");
                    if (offerId.equals(facebookSource)) {
                        facebookMappedId = offer.getString("mapped_id");
                        break;
                    }
                }
            } catch (JSONException e) {
                Log2.error(logTag, "Exception parsing JSON configuration", e);
            }
        }
        return facebookMappedId;
    }

    /**
     * Reads the remotely configured "valid_offers" JSON and the "impression_cap" of each offer.
     *
     * @return a map of offer IDs and their impression caps
     */
    public Map<String, Integer> getImpressionCaps() {
        Map<String, Integer> offerCaps = new HashMap<>();

        // Get the JSON configuration
        String validOffers = getRemoteConfigValue("valid_offers");

        // Abort early if empty
        if (validOffers.isEmpty()) {
            if (Log2.isLoggable(logTag, Log.DEBUG)) {
                Log2.debug(logTag, "No offers remotely configured for this user");
            }
        } else {
            // Extract the offer IDs
            try {
                JSONObject obj = new JSONObject(validOffers);
                JSONArray offers = obj.getJSONArray("offers");
                for (int i = 0; i < offers.length(); i++) {
                    JSONObject offer = offers.getJSONObject(i);
                    String offerId = offer.getString("");
                    Integer offerCap = offer.getInt("impression_cap");
                    if (!offerId.isEmpty()) {
                        if (Log2.isLoggable(logTag, Log.DEBUG)) {
                            Log2.debug(logTag, "Offer id " + offerId + " has impression cap " + offerCap);
                        }
                        offerCaps.put(offerId, offerCap);
                    }
                }
            } catch (JSONException e) {
                Log2.error(logTag, "Exception parsing JSON configuration", e);
            }
        }

        return offerCaps;
    }

    /**
     * @param offerId the ad source/publisher ID
     * @return the impression cap for the specified offer, or 0 if no cap is found
     */
    public Integer getImpressionCap(String offerId) {
        Integer offerCap = 0;

        // Load all the caps
        Map<String, Integer> allCaps = getImpressionCaps();
        if (allCaps.containsKey(offerId)) {
            offerCap = allCaps.get(offerId);
        }

        return offerCap;
    }


    public Map<String, Integer> getLayoutImpressionCaps() {
        Map<String, Integer> layoutCap = new HashMap<>();

        // Get the JSON configuration
        String validOffers = getRemoteConfigValue("valid_offers");

        // Abort early if null or empty
        if (validOffers == null || validOffers.isEmpty()) {
            if (Log2.isLoggable(logTag, Log.DEBUG)) {
                Log2.debug(logTag, "No offers remotely configured for this user");
            }
            return layoutCap;
        }

        // Extract the offer IDs
        try {
            JSONObject obj = new JSONObject(validOffers);
            JSONArray offers = obj.getJSONArray("offers");
            for (int i = 0; i < offers.length(); i++) {
                JSONObject offer = offers.getJSONObject(i);
                String offerId = offer.getString("");
                Integer layoutSelection = offer.getInt("layout_selection");
                String layoutImpressionCap = offer.getString("layout_impression_cap");
                if (!offerId.isEmpty()) {
                    if (Log2.isLoggable(logTag, Log.DEBUG)) {
                        Log2.debug(logTag, "Offer id " + offerId
                                + " has impression cap " + layoutSelection);
                    }
                    layoutCap.put(offerId, layoutSelection);
                    layoutCaps.put(offerId, layoutImpressionCap);
                }
            }
        } catch (JSONException e) {
        }

        return layoutCap;
    }

    public Integer getLayoutImpressionCap(String offerId, String layoutName) {
        // Refreshes the layoutCaps map
        getLayoutImpressionCaps();
        // The layout caps are read from the layoutCaps map
        String layoutImpressionCapCountStr = getLayoutImpressionCapString(offerId);

        String[] layoutTokens = layoutImpressionCapCountStr.split(",");

        if (layoutName.equals("Layout A")) {
            return Integer.valueOf(layoutTokens[0]);
        } else if (layoutName.equals("Layout B")) {
            return Integer.valueOf(layoutTokens[1]);
        } else {
            return 0;
        }
    }

    /* REMOTE CONFIG METHODS */
    public Map<String, Integer> getDiscoverCategoryWeights() {
        Map<String, Integer> discoverCategoryWeights = new HashMap<>();

        // Get the JSON configuration
        String discoverCategoryWeightsJsonString = getRemoteConfigValue("discover_category");

        // Abort early if empty
        if (discoverCategoryWeightsJsonString == null || discoverCategoryWeightsJsonString.isEmpty()) {
            if (Log2.isLoggable(logTag, Log.DEBUG)) {
                Log2.debug(logTag, "No offers remotely configured for this user");
            }
            return discoverCategoryWeights;
        }
        try {
            JSONArray offers = new JSONArray(discoverCategoryWeightsJsonString);
            for (int i = 0; i < offers.length(); i++) {
                JSONObject offer = offers.getJSONObject(i);
                if (offer.has("") && offer.has("weight")) {
                    discoverCategoryWeights.put(offer.getString(""), offer.getInt("weight"));
                }
            }
        } catch (JSONException e) {
            Log2.debug(logTag, "Exception : " + e.getMessage());
        }

        return discoverCategoryWeights;
    }

    public Map<String, Integer> getTitleWeights(String category) {
        Map<String, Integer> titleWeights = new HashMap<>();

        // Get the JSON configuration
        String discoverConfigJSON = getRemoteConfigValue("discover_category");

        // Abort early if empty
        if (discoverConfigJSON == null || discoverConfigJSON.isEmpty()) {
            if (Log2.isLoggable(logTag, Log.DEBUG)) {
                Log2.debug(logTag, "No offers remotely configured for this user");
            }
            return titleWeights;
        }
        try {
            JSONArray actualData = new JSONArray(discoverConfigJSON);
            for (int i = 0; i < actualData.length(); i++) {
                JSONObject offer = actualData.getJSONObject(i);
                if (offer.has("") && (offer.getString("").equals(category)) && offer.has("title")) {
                    JSONArray titles = offer.getJSONArray("title");
                    for (int j = 0; j < titles.length(); j++) {
                        JSONObject title = titles.getJSONObject(j);
                        if (title.has("") && title.has("weight")) {
                            titleWeights.put(title.getString(""), title.getInt("weight"));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log2.debug(logTag, "Exception : " + e.getMessage());
        }
        return titleWeights;
    }

    /** Ad offers that should be shown for the specified placement ID and valid for the user.  This set represents
     *      the intersection of the set of ad offers configured remotely for a given placement (as specified
     *      by the placement_{placement_id}_offers configuration), and the set of ad offers configured as valid
     *      for the current user (valid_offers configuration).
     * @param placementId the local placement ID for which an ad is being requested
     * @return a set of offer IDs configured for the specified placement and valid for the user
     */
    public Set<String> getRelevantOfferIds(String placementId) {
        Set<String> relevantOfferIds = new HashSet<>();

        // Set of offer IDs configured for the placement
        Set<String> placementOfferIds = getPlacementOfferIds(placementId);

        // Set of offer IDs deemed to be relevant for the user
        Set<String> validOfferIds = getValidOfferIds();

        // Get the intersection of the two lists
        for (String offerId : placementOfferIds) {
            if (validOfferIds.contains(offerId)) {
                if (Log2.isLoggable(logTag, Log.DEBUG)) {
                    Log2.debug(logTag, "Offer " + offerId + " is relevant for both the user and the placement "
                            + placementId);
                }
                relevantOfferIds.add(offerId);
            }
        }

        return relevantOfferIds;
    }

    public void setIndexFileModifiedTime(long modifiedTimeInMilliseconds) {
        getConfigStore().putLong(indexModifiedTimeKey, modifiedTimeInMilliseconds);
    }

    public void setFanAdLoadStatus(boolean status) {
        getConfigStore().putBoolean(fanAdLoadStatusKey, status);
    }

    /**
     * @param offerId the ad source/publisher ID
     * @return the impression count for the specified offer
     */
    public Integer getImpressionCount(String offerId) {
        String offerImpressionCountKey = offerId + impressionCountSuffix ;
        return getConfigStore().getInt(offerImpressionCountKey, 0);
    }

    /**
     * Increments the impression count for the specified offer
     *
     *
     * @param offerId the ad source/publisher ID
     */
    public void incrementImpressionCount(String offerId) {
        Integer impressionCount = getImpressionCount(offerId);
        impressionCount++;

        String key = offerId + impressionCountSuffix;
        getConfigStore().putInt(key, impressionCount);
        if (Log2.isLoggable(logTag, Log.DEBUG)) {
            Log2.debug(logTag,
                    "Incrementing impression count for offer " + offerId + "" + impressionCount);

        }

        // Increment overall impression count for the user
        incrementAdImpressionCount();
    }


    public String getSupportedViewType(String placementId, String offerId){
        Map<String, String> supportedviewtypes = getSupportedViewTypes(placementId);
        if (supportedviewtypes.containsKey(offerId)) {
            return supportedviewtypes.get(offerId);
        }
        return "";
    }

    public Map<String, String> getSupportedViewTypes(String placementId) {
        Map<String, String> OfferViewMap = new HashMap<>();

        // Get the JSON configuration
        String placementOffers = getRemoteConfigValue("placement_" + placementId + "_offers");

        // Abort early if empty
        if (placementOffers.isEmpty()) {
            if (Log2.isLoggable(logTag, Log.DEBUG)) {
                Log2.debug(logTag, "No offers remotely configured for placement ID " + placementId);
            }
        } else {
            // Extract the offer IDs
            try {
                JSONObject obj = new JSONObject(placementOffers);
                JSONArray offers = obj.getJSONArray("offers");
                for (int i = 0; i < offers.length(); i++) {
                    JSONObject offer = offers.getJSONObject(i);
                    String offerId = offer.getString("");
                    if (offer.has("supported_view_type")) {
                        String supportedViewType = offer.getString("supported_view_type");
                        if (!offerId.isEmpty()) {
                            if (Log2.isLoggable(logTag, Log.DEBUG)) {
                                Log2.debug(logTag, "Offer id " + offerId + " has supported view " + supportedViewType + " for placement " + placementId);
                            }
                            OfferViewMap.put(offerId, supportedViewType);
                        }
                    }
                }
            } catch (JSONException e) {
                Log2.error(logTag, "Exception parsing JSON configuration", e);
            }
        }

        return OfferViewMap;
    }

    public long getIndexFileModifiedTime() {
       return getConfigStore().getLong(indexModifiedTimeKey, 0);
    }

    /**
     * Returns the "layout_type" configured for each offer of the placement
     *
     * @param placementId the local placement ID
     * @return a map of offer IDs and their layout types
     */
    public Map<String, String> getLayoutTypes(String placementId) {
        Map<String, String> offerLayoutMap = new HashMap<>();

        // Get the JSON configuration
        String placementOffers = getRemoteConfigValue("placement_" + placementId + "_offers");

        // Abort early if empty
        if (placementOffers.isEmpty()) {
            if (Log2.isLoggable(logTag, Log.DEBUG)) {
                Log2.debug(logTag, "No offers remotely configured for placement ID " + placementId);
            }
        } else {
            // Extract the offer IDs
            try {
                JSONObject obj = new JSONObject(placementOffers);
                JSONArray offers = obj.getJSONArray("offers");
                for (int i = 0; i < offers.length(); i++) {
                    JSONObject offer = offers.getJSONObject(i);
                    String offerId = offer.getString("");
                    if (offer.has("layout_type")) {
                        String layoutType = offer.getString("layout_type");
                        if (!offerId.isEmpty()) {
                            if (Log2.isLoggable(logTag, Log.DEBUG)) {
                                Log2.debug(logTag, "Offer id " + offerId + " has supported view " + layoutType + " for placement " + placementId);
                            }
                            offerLayoutMap.put(offerId, layoutType);
                        }
                    }
                }
            } catch (JSONException e) {
                Log2.error(logTag, "Exception parsing JSON configuration", e);
            }
        }

        return offerLayoutMap;
    }

    /**
     * @param offerId the ad source/publisher ID
     * @return the click count for the specified offer
     */
    public Integer getClickCount(String offerId) {
        String offerClickCountKey = offerId + clickCountSuffix ;
        return getConfigStore().getInt(offerClickCountKey, 0);
    }

    public Integer getLayoutImpressionCount(String placementId, String layoutName) {
        String layoutImpressionCountString = getLayoutImpressionCountString(placementId);
        String[] layoutTokens = layoutImpressionCountString.split(",");

        if (layoutName.equals("Layout A")) {
            return Integer.valueOf(layoutTokens[0]);
        } else if (layoutName.equals("Layout B")) {
            return Integer.valueOf(layoutTokens[1]);
        } else {
            return 0;
        }
    }


    /**
     * Increments the click count for the specified offer
     *
     * @param offerId the ad source/publisher ID
     */
    public void incrementClickCount(String offerId) {
        Integer clickCount = getClickCount(offerId);
        clickCount++;

        String key = offerId + clickCountSuffix;
        getConfigStore().putInt(key, clickCount);
        if (Log2.isLoggable(logTag, Log.DEBUG)) {
            Log2.debug(logTag,
                    "Incrementing click count for offer " + offerId + "" + clickCount);
        }

        // Increment overall click count for the user
        incrementAdClickCount();
    }

    /**
     * Returns overall ad impression count for this user
     *
     * @return overall ad impression count for this user
     */
    public int getAdDisplayCount() {
        return getConfigStore().getInt("ad_display_count", 0);
    }


    /**
     * Returns overall ad click count for this user
     *
     * @return overall ad click count for this user
     */
    public int getAdClickCount() {
        return getConfigStore().getInt("ad_click_count", 0);
    }

    public String getDisplayPosition(String placementId){
        String displayPositionKey = placementId+this.displayPositionKey;
        return getConfigStore().getString(displayPositionKey, "");
    }

    public void setDisplayPosition(String placementId, String description){
        String displayPositionKey = placementId+this.displayPositionKey;
        getConfigStore().putString(displayPositionKey, description) ;
    }

    public boolean getFanAdLoadStatus() {
        return getConfigStore().getBoolean(fanAdLoadStatusKey, false);
    }

    //Set of layout types that belongs to "source" platform
    public Set<String> getLayoutsFor(String source) {
        Set<String> layouts = new HashSet<>();
        if (source == null || source.equals(facebookSource)) {
        } else {
            layouts.add("Layout A");
            layouts.add("Layout B");
        }
        return layouts;
    }

    //This is a comma separated string , indicating the layout impression count for Layout A and Layout B with 0,0 as default if nothing is found
    public String getLayoutImpressionCountString(String placementId){
        String layoutImpressionCountKey = placementId + this.layoutImpressionCountKey;
        return getConfigStore().getString(layoutImpressionCountKey,"0,0");
    }

    //Get "layout_impression_cap" from layoutCaps map.. String format
    public String getLayoutImpressionCapString(String offerId)
    {
        if(layoutCaps.containsKey(offerId)) {
            return layoutCaps.get(offerId);
        } else {
            return "0,0";
        }
    }

    /**
     * Increments the overall ad impression count for this user
     */
    public void incrementAdImpressionCount() {
        Integer impressionCount = getAdDisplayCount();
        impressionCount++;

        getConfigStore().putInt("ad_display_count", impressionCount);

        if (Log2.isLoggable(logTag, Log.DEBUG)) {
            Log2.debug(logTag,
                    "Incrementing overall ad impression count for user to " + impressionCount);

        }
    }

    /* Returns the "layout_selection" configured for the offer, or 0 if none */
    public Integer getLayoutSelection(String offerId) {
        Map<String, Integer> layoutcap = getLayoutImpressionCaps();
        if (layoutcap.containsKey(offerId)) {
            return layoutcap.get(offerId);
        }
        return 0;
    }


    public void recordClick(String offerId) {
        Integer clickCount = getClickCount(offerId);
        clickCount++;

        String key = offerId + clickCountSuffix;
        getConfigStore().putInt(key, clickCount);
    }

    public void recordImpression(String offerId) {
        Integer recordCount = getImpressionCountValue(offerId);
        recordCount++;

        getConfigStore().putInt(offerId, recordCount);
        if (Log2.isLoggable(logTag, Log.DEBUG)) {
            Log2.debug(logTag,
                    "Incrementing impression count for offer " + offerId + "" + recordCount);

        }
    }

    /**
     * Returns the count for the given offer
     *
     * @param offerId the ad source/publisher ID
     * @return the impression count where the key is the offerId
     */
    public int getImpressionCountValue(String offerId) {
        return getConfigStore().getInt(offerId, 0);
    }

    /**
     * Returns the stored collection of news success sources
     */
    public Set<String> getNewsSuccessSources() {
        return getConfigStore().getStringSet("news_success_sources", null);
    }

    /**
     * Returns the stored collection of tech success sources
     *
     * @return collection of tech success sources
     */
    public Set<String> getTechSuccessSources() {
        return getConfigStore().getStringSet("tech_success_sources", null);
    }

    public void setAdRevenueModifiedTime(long modifiedTime){getConfigStore().putLong(adRevenueModifiedTimeKey, modifiedTime);}

    public long getAdRevenueModifiedTime(){return getConfigStore().getLong(adRevenueModifiedTimeKey, 0);}

    public ConfigLoader getRemoteConfig(){
        return ConfigurationRegistry.getConfigLoader();
    }

    public PreferenceStore getConfigStore() {
        return ConfigurationRegistry.getPreferences();
    }

    public String getRemoteConfigValue(String key) {
        return getRemoteConfig().getString(key);
    }


    /**
     * Returns the Facebook ad cache limit configured for a particular placementID
     *
     * @param placementId
     * @return int AdCacheLimit
     */
    public int getFacebookAdCacheLimit(String placementId) {
        int fb_ad_cache_count = 0;
        // Get the JSON configuration
        String placementOffers = getRemoteConfigValue("placement_" + placementId + "_offers");
        // Abort early if empty
        if (placementOffers != null && !placementOffers.equals("")) {
            try {
                JSONObject obj = new JSONObject(placementOffers);
                JSONArray offers = obj.getJSONArray("offers");
                String offerId;
                for (int i = 0; i < offers.length(); i++) {
                    JSONObject offer = offers.getJSONObject(i);
                    offerId = offer.getString("");
                    if (offerId.equalsIgnoreCase(facebookSource)) {
                        if (offer.has("fb_ad_cache_limit")) {
                            try {
                                fb_ad_cache_count = offer.getInt("fb_ad_cache_limit");
                                Log2.debug(logTag, "fb_ad_cache_count : " + fb_ad_cache_count);
                                break;
                            } catch (NumberFormatException nfe) {
                                Log2.debug(logTag, " NumberFormatException Exception : " + nfe.getMessage());
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Log2.debug(logTag, "JSONException Exception : " + e.getMessage());
            }
        } else {
            if (Log2.isLoggable(logTag, Log.DEBUG)) {
                Log2.debug(logTag, "No offers remotely configured for placement ID " + placementId);
            }
        }
        return fb_ad_cache_count;
    }
    public long getFbAdsMaxCount(){
        return getRemoteConfig().getLong("fb_ads_max_count");
    }
}
